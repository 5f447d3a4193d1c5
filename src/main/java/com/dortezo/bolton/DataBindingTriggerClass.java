package com.dortezo.bolton;

/** @noinspection unused*/
public class DataBindingTriggerClass {
}
