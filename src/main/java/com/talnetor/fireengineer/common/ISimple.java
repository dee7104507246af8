package com.talnetor.fireengineer.common;

public interface ISimple {
    int resolve(String answer);
}
