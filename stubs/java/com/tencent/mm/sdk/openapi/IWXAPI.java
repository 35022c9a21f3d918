/* Stand-in for the old WeChat SDK (not served): a type only; nothing uses its field. */
package com.tencent.mm.sdk.openapi;

/**
 * Empty here, unlike WeChat's IWXAPI, which declares registerApp and sendReq.
 */
public interface IWXAPI {
}
