/*
 * A response entity that adds no payload of its own, so only the inherited status and msg fields
 * are read.
 */
package com.briteto.roamtool.rt.entity;

public class cancelQueueEntity extends baseEntity {
}
