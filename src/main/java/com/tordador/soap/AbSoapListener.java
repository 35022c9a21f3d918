package com.tordador.soap;

/**
 * 网关请求（QsNetUtil）的回调，都在主线程调用：onStart，然后 onSuccess 或 onFailure，最后 onFinish
 */
public abstract class AbSoapListener {
	public void onStart() {
	}

	/** statusCode 为 HTTP 状态，content 为返回的 <return> 内容 */
	public abstract void onSuccess(int statusCode, String content);

	/** 连不上服务器时 statusCode 为 0，服务器出错时为 HTTP 状态 */
	public abstract void onFailure(int statusCode, String content, Throwable error);

	public void onFinish() {
	}

	public void onTokenFail() {
	}
}
