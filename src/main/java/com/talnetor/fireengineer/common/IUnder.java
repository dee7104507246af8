package com.talnetor.fireengineer.common;

public interface IUnder {
    void c(String chooseStatus, String[] answer);

    void v(String[] answer);
}
