package com.fenterex.capyguide;

/**
 * A live, movie or show category from one playlist: the portal's category id and its display
 * name. Catalog also builds synthetic ones such as "all", "favorites" and "catchup".
 */
final class Category {
    final String id;
    final String name;

    Category(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
