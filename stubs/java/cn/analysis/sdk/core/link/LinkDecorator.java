// Stand-in for the analytics SDK's share-link decorator, which no registry serves: it would add
// the SDK's tracking to a share link; here the link is returned as it is.
package cn.analysis.sdk.core.link;

public class LinkDecorator {
    public static String decorate(String link) {
        return link;
    }
}
