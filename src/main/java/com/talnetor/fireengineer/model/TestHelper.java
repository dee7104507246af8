/*
 * Declares the contract for a practice session: load its questions once, then save the questions
 * whose state changed, each described by a QuestionInfo.
 */
package com.talnetor.fireengineer.model;

import android.util.SparseArray;

import com.talnetor.fireengineer.common.Model;

public interface TestHelper {
    /**
     * 查询本次测试的题目数据
     *
     * @return 测试数据, 无题目时返回null
     */
    Model.TestData queryData();

    /**
     * 将发生改变的题目信息写入数据库
     *
     * @param data 记录了所有发生了改变的QuestionInfo
     */
    void saveChange(SparseArray<QuestionInfo> data);

    class QuestionInfo {
        public int titleId;
        /**
         * Bit flags matched against the Constants.PAGE_STATUS values. An empty id field below
         * means no matching row exists yet.
         */
        public byte status;
        public String recordId;
        public String favoritesId;
        public String errorId;
        public int tErrorCorrectCount; // 错题记录的答对次数
    }
}
