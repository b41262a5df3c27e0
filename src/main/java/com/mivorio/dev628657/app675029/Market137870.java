/*
 * Opens the store page for a link fragment held in a string resource, choosing the Amazon, Samsung
 * or Google Play form through StoreUtils checks. Each branch that opens something passes an app
 * URI and a web fallback to StoreUtils.openLink.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.widget.Toast;

public class Market137870 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market137870_sublink);
		if (StoreUtils.isAmazonStore()) {
			String appId = StoreUtils.extractAmazonId(sublink);
			// An empty Amazon id shows a toast instead of opening anything.
			if (appId.length() > 0) {
				String uriAppLink = "amzn://apps/" + appId;
				String uriWebLink = "http://www.amazon.com/gp/mas/dl/" + appId;
				StoreUtils.openLink(context, uriAppLink, uriWebLink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreUtils.isSamsungStore()) {
			String uri = StoreUtils.resolveStoreId(context, sublink);
			// A null or empty resolved URI does nothing; otherwise the same URI serves as app and
			// web link.
			if (uri != null && !uri.equals("")) {
				StoreUtils.openLink(context, uri, uri);
			}
		} else {
			String uriAppLink = "market://" + sublink;
			String uriWebLink;
			// Fragments starting with details? or developer? go under /store/apps/, others under
			// /store/, e.g. details?id=x becomes play.google.com/store/apps/details?id=x.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				uriWebLink = "http://play.google.com/store/apps/" + sublink;
			else
				uriWebLink = "http://play.google.com/store/" + sublink;
			StoreUtils.openLink(context, uriAppLink, uriWebLink);
		}
	}

}
