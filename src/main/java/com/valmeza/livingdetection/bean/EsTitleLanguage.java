package com.valmeza.livingdetection.bean;

/**
 * The language of the face check's tip texts.
 */
public enum EsTitleLanguage {
    CN, EN
}
