package com.tordador.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordador.R;

/**
 * 各类对话框。参数 cancelable：能否用返回键/点外部关闭。
 */
public class DialogUtil {

	public static ProgressBarDialog progressBarDialog;

	/**
	 * 下载进度对话框
	 */
	public static class ProgressBarDialog extends Dialog {
		private final long total;

		ProgressBarDialog(Context context, String title, long total) {
			super(context, R.style.HintDialog);
			this.total = total;
			setContentView(R.layout.dialog_progress);
			((TextView) findViewById(R.id.dialog_progress_title)).setText(title);
		}

		/** 已下载 done 字节，按总数换算成百分比 */
		public void setDProgress(long done) {
			int percent = total > 0 ? (int) (done * 100 / total) : 0;
			((ProgressBar) findViewById(R.id.dialog_progress_bar)).setProgress(percent);
			((TextView) findViewById(R.id.dialog_progress_percent)).setText(percent + "%");
		}
	}

	/**
	 * 加载对话框，只创建不显示
	 */
	public static Dialog showLoadingDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context, R.style.LoadingDialog);
		dialog.setContentView(R.layout.dialog_loading);
		setText(dialog, R.id.dialog_loading_msg, msg);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static ProgressBarDialog showProgressBarDialog(Context context, String title, boolean cancelable, long total) {
		closeProgressBarDialog();
		progressBarDialog = new ProgressBarDialog(context, title, total);
		progressBarDialog.setCancelable(cancelable);
		progressBarDialog.show();
		return progressBarDialog;
	}

	public static void closeProgressBarDialog() {
		if (progressBarDialog != null) {
			progressBarDialog.dismiss();
			progressBarDialog = null;
		}
	}

	public static AlertDialog showAlertMsg(Context context, String title, String msg,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", listener).show();
	}

	/**
	 * 版本更新对话框；left 为空时只有右边的按钮
	 */
	public static Dialog showUpdateDialog(Context context, boolean cancelable, String title, String msg,
			String left, String right, CustomDialogButtonClickListener listener) {
		return show(context, cancelable, title, msg, "", AbStrUtil.isEmpty(left) ? null : left, right, listener);
	}

	/**
	 * 两个按钮的提示框；left 为 "no" 时内容居中，否则靠左
	 */
	public static Dialog showHintDialog(Context context, boolean cancelable, String title, String msg,
			String left, String cancel, String ok, CustomDialogButtonClickListener listener) {
		return show(context, cancelable, title, msg, left, cancel, ok, listener);
	}

	/**
	 * 一个按钮的提示框，按钮回调 rightButtonOnClickListener
	 */
	public static Dialog showHintDialog(Context context, boolean cancelable, String title, String msg,
			String left, String ok, CustomDialogButtonClickListener listener) {
		return show(context, cancelable, title, msg, left, null, ok, listener);
	}

	public static Dialog showHintNewDialog(Context context, boolean cancelable, String title, String msg,
			String ok, CustomDialogButtonClickListener listener) {
		return show(context, cancelable, title, msg, "", null, ok, listener);
	}

	public static Dialog showHintCodeDialog(Context context, boolean cancelable, String title, String msg,
			String ok, CustomDialogButtonClickListener listener) {
		return show(context, cancelable, title, msg, "", null, ok, listener);
	}

	/**
	 * 拍照/相册选择框，点击时回调 backCall.deal(按钮 id, dialog)；data 未用（调用处传 null）
	 */
	public static Dialog showUserPhotoDialog(Context context, final BackCall backCall, Object data) {
		final Dialog dialog = new Dialog(context, R.style.HintDialog);
		dialog.setContentView(R.layout.dialog_user_photo);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backCall.deal(v.getId(), dialog);
			}
		};
		dialog.findViewById(R.id.dialog_user_photo).setOnClickListener(click);
		dialog.findViewById(R.id.dialog_user_Album).setOnClickListener(click);
		dialog.show();
		return dialog;
	}

	/**
	 * 提示框：空的标题/内容不显示；leftText 为 null 时没有左按钮
	 */
	private static Dialog show(Context context, boolean cancelable, String title, String msg, String left,
			String leftText, String rightText, final CustomDialogButtonClickListener listener) {
		final Dialog dialog = new Dialog(context, R.style.HintDialog);
		dialog.setContentView(R.layout.dialog_hint);
		setText(dialog, R.id.dialog_hint_title, title);
		setText(dialog, R.id.dialog_hint_message, msg).setGravity("no".equals(left)
				? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
		TextView leftButton = dialog.findViewById(R.id.dialog_hint_left);
		TextView rightButton = dialog.findViewById(R.id.dialog_hint_right);
		leftButton.setText(leftText);
		leftButton.setVisibility(leftText == null ? View.GONE : View.VISIBLE);
		rightButton.setText(rightText);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.dialog_hint_left) {
					listener.leftButtonOnClickListener(dialog);
				} else {
					listener.rightButtonOnClickListener(dialog);
				}
			}
		};
		leftButton.setOnClickListener(click);
		rightButton.setOnClickListener(click);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/** 设置文字，空文字时隐藏该控件 */
	private static TextView setText(Dialog dialog, int id, String text) {
		TextView view = dialog.findViewById(id);
		view.setText(text);
		view.setVisibility(AbStrUtil.isEmpty(text) ? View.GONE : View.VISIBLE);
		return view;
	}
}
