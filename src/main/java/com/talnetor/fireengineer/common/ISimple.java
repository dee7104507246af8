package com.talnetor.fireengineer.common;

public interface ISimple {
    int d(String answer);
}
