package com.talnetor.fireengineer.model;


public class WrongQuery extends QueryBase {

    @Override
    protected String questionsSQLite(String sqlBase) {
        return sqlBase +
                "WHERE a.id IN (SELECT title_id FROM t_wrong WHERE user_id = ?) " +
                "ORDER BY a.choice_type ASC;";
    }

    @Override
    protected int category() {
        return -1;
    }
}
