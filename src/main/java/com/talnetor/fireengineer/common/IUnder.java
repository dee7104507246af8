package com.talnetor.fireengineer.common;

public interface IUnder {
    void onChoose(String chooseStatus, String[] answer);

    void onVerify(String[] answer);
}
