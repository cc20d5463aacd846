package com.briteto.jyengine.bs;

import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;

/**
 * The engine's name for the HTTP result listener: the same two callbacks as HttpResultListener,
 * so either can be handed to HttpToolOld.
 */
public interface OnApiRequestListener extends HttpResultListener {
}
