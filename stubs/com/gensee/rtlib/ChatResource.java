/*
 * Stand-in for the Gensee SDK's ChatResource, which no registry serves. Only the member that the
 * app calls; the SDK loads its chat resources here, and this stand-in has none to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
