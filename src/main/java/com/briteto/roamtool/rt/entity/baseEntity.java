/*
 * Holds the status code and message fields shared by the response entities that extend it.
 */
package com.briteto.roamtool.rt.entity;

public class baseEntity {
    public int status;
    public String msg;
}
