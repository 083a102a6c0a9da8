package com.valmeza.livingdetection.bean;

/**
 * Which key the face engine encrypts its verify message with.
 */
public class EsCryptKeyType {
    public static final String DEFAULT = "DEFAULT";
    public static final String SH_CA = "SH_CA";
}
