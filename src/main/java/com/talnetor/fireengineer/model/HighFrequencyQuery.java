/*
 * Supplies the SQL for high-frequency questions of one type and level to QueryBase, which runs it,
 * builds the test data and later saves answers under the high-frequency category.
 */
package com.talnetor.fireengineer.model;

import com.talnetor.fireengineer.common.Constants;

public class HighFrequencyQuery extends QueryBase {
    private int childType;
    private int levelId;

    public HighFrequencyQuery(int childType, int levelId) {
        this.childType = childType;
        this.levelId = levelId;
    }

    @Override
    protected String questionsSQLite(String sqlBase) {
        return "SELECT a.id, a.choice_type, a.questions, a.question_images, a.options, a.explained, a.explain_images, "
                + "b.id AS record_id, b.error, c.id AS favorites_id, d.id AS error_id, d.correct_count "
                + "FROM t_question a "
                + "LEFT JOIN (SELECT z.id, z.error, z.title_id FROM t_records z WHERE z.user_id = ?"
                + " AND z.category = " + category() + " GROUP BY z.title_id) b "
                + "ON b.title_id = a.id "
                + "LEFT JOIN (SELECT y.id, y.title_id FROM t_favorites y WHERE y.user_id = ?"
                + " GROUP BY y.title_id) c "
                + "ON c.title_id = a.id "
                + "LEFT JOIN (SELECT x.id, x.correct_count, x.title_id FROM t_wrong x WHERE x.user_id = ?"
                + " GROUP BY x.title_id) d "
                + "ON d.title_id = a.id "
                + "WHERE a.high_frequency_level = " + levelId + " AND a.high_frequency_type = " + childType + " "
                + "ORDER BY a.choice_type ASC;";
    }

    @Override
    protected int category() {
        return Constants.CATEGORY_HIGH_FREQUENCY;
    }
}
