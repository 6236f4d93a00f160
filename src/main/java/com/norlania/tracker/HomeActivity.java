/*
 * Reuses MainActivity's behaviour unchanged under a separate activity class.
 */
package com.norlania.tracker;

public class HomeActivity extends MainActivity {}
