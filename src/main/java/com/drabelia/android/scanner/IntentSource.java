package com.drabelia.android.scanner;

/**	The source type of Intents received by this app.
 */

enum IntentSource {
	NATIVE_APP_INTENT,
	PRODUCT_SEARCH_LINK,
	ZXING_LINK,
	NONE
}
