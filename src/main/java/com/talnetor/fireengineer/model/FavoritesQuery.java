/*
 * Loads the current user's favorited questions by appending a filter to the base query that
 * QueryBase passes in.
 */
package com.talnetor.fireengineer.model;

import com.talnetor.fireengineer.common.Constants;

public class FavoritesQuery extends QueryBase {

    @Override
    protected String questionsSQLite(String sqlBase) {
        return sqlBase +
                "WHERE a.id IN (SELECT title_id FROM t_favorites WHERE user_id = ?) " +
                "ORDER BY a.choice_type ASC;";
    }

    @Override
    protected int category() {
        return Constants.CATEGORY_FAVORITES;
    }
}
