/*
 * One search result: its display title and subtitle, plus the object that SearchActivity opens
 * when the result is clicked.
 */
package com.fenterex.capyguide;

final class SearchHit {
    final String title;
    final String subtitle;
    final Object target;

    SearchHit(String title, String subtitle, Object target) {
        this.title = title;
        this.subtitle = subtitle;
        this.target = target;
    }
}
