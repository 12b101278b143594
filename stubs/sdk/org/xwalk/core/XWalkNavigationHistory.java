/*
 * Stand-in for Crosswalk's navigation history: the URLs that the view loaded, and the current one.
 */
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    public enum Direction { BACKWARD, FORWARD }

    private final XWalkView view;
    private final List<String> urls = new ArrayList<String>();
    private int current = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    void add(String url) {
        urls.subList(current + 1, urls.size()).clear();
        urls.add(url);
        current++;
    }

    void reload() {
        if (current >= 0) view.open(urls.get(current), null);
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoForward() {
        return current < urls.size() - 1;
    }

    public void navigate(Direction direction, int steps) {
        int to = current + (direction == Direction.BACKWARD ? -steps : steps);
        if (to < 0 || to >= urls.size()) return;
        current = to;
        reload();
    }
}
