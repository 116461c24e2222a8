package com.facebook.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the social network's sharing (link shares, app invites, deferred app links), which
 * this machine does not serve: keeps every share and invite it is given in memory. A share needs a
 * content link and an invite an app link. The deferred app link is the link the app was installed
 * from, set on the device; it is handed out once.
 */
public class ShareService {
    private static final List<String[]> shares = new ArrayList<String[]>();
    private static final List<String[]> invites = new ArrayList<String[]>();
    private static String deferredAppLink;

    /** Keeps the share and returns its post id. */
    public static synchronized String share(String title, String description, String contentUrl, String imageUrl) {
        if (contentUrl == null || contentUrl.length() == 0) {
            throw new IllegalArgumentException("a share needs a content link");
        }
        shares.add(new String[] { title, description, contentUrl, imageUrl });
        return "post-" + shares.size();
    }

    public static synchronized void invite(String appLinkUrl, String previewImageUrl) {
        if (appLinkUrl == null || appLinkUrl.length() == 0) {
            throw new IllegalArgumentException("an invite needs an app link");
        }
        invites.add(new String[] { appLinkUrl, previewImageUrl });
    }

    public static synchronized List<String[]> getShares() {
        return new ArrayList<String[]>(shares);
    }

    public static synchronized List<String[]> getInvites() {
        return new ArrayList<String[]>(invites);
    }

    public static synchronized void setDeferredAppLink(String appLink) {
        deferredAppLink = appLink;
    }

    /** The link the app was installed from, or null; only the first fetch gets it. */
    public static synchronized String fetchDeferredAppLink() {
        String appLink = deferredAppLink;
        deferredAppLink = null;
        return appLink;
    }
}
