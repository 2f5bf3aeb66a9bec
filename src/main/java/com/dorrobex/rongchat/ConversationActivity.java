/*
 * The activity hosts the IM conversation fragment under a header that shows the peer's nickname,
 * online text, avatar, grade stars and a service countdown, all read from the static
 * UIRongChat.params. Button taps, common-phrase taps, the time-up dialog choices and page
 * destruction go to the static mOnConversationPageListener. onCreate must run first: it creates
 * the fragment that initView later fills with common phrases. One Timer drives both the countdown
 * and the repeating alert. The static mActivity lets close() finish the page from outside, and
 * onDestroy releases it and the global typing listener only while this page still holds them.
 */
package com.dorrobex.rongchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrobex.rongchat.common.ConversationParams;
import com.uzmap.pkg.uzkit.UZUtility;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.Collection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationActivity extends FragmentActivity {
	private ConversationFragment conversationFragment;
	/**
	 * Holds both the countdown task and the 30-second alert task; onDestroy cancels it and sets it
	 * to null.
	 */
	private Timer timer = new Timer();
	/**
	 * Static so the host can register before the page exists; each callback checks it for null, so
	 * an unset listener turns those events into no-ops.
	 */
	public static OnConversationPageListener mOnConversationPageListener;
	/**
	 * The page most recently created; close() finishes it.
	 */
	private static Activity mActivity;
	/**
	 * Set after showDialog shows the dialog and cleared by either of its buttons; the repeating
	 * alert task reads it so it does not stack dialogs.
	 */
	private boolean isAlertShow = false;

	/**
	 * 对话页各种回调
	 */
	public interface OnConversationPageListener {
		public void onComplaintBtnClick();

		public void onCommonPhraseClick(int index);

		public void onDialogBuy();

		public void onDialogCancel();
		
		public void onPageDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.activity_conversation);
		conversationFragment = new ConversationFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, conversationFragment).commit();
		View rc_top_business_card_layout = findViewById(R.id.top_business_card_layout);
		// The business card stays visible when params is null; only an explicit false
		// hasBusinessCard hides it.
		if(UIRongChat.params!=null&&!UIRongChat.params.hasBusinessCard){
			rc_top_business_card_layout.setVisibility(View.GONE);
		}

		conversationFragment.setCommonPhraseClickListener(new ConversationFragment.CommonPhraseClickListener() {
			@Override
			public void onCommonPhraseClick(int i) {
				if (mOnConversationPageListener != null) {
					mOnConversationPageListener.onCommonPhraseClick(i);
				}
			}
		});

		// 投诉弹窗
		final View popView = View.inflate(this, R.layout.activity_conversation_popwin_layout, null);
		// The popup is 72 by 39 dp, converted to pixels; the setting button's click anchors it
		// below that button.
		final PopupWindow popWin = new PopupWindow(popView, UZUtility.dipToPix(72), UZUtility.dipToPix(39));
		// 返回按钮
		findViewById(R.id.rc_back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 弹窗上的投诉按钮
		popView.findViewById(R.id.complaint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				if (mOnConversationPageListener != null) {
					mOnConversationPageListener.onComplaintBtnClick();
				}
			}
		});
		popWin.setOutsideTouchable(true);
		// 设置按钮
		findViewById(R.id.rc_setting_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.showAsDropDown(findViewById(R.id.rc_setting_iv));
			}
		});
		// The setting button is made visible only when showSettingBtn is true; otherwise it keeps
		// its layout visibility.
		if(UIRongChat.params!=null&&UIRongChat.params.showSettingBtn){
			findViewById(R.id.rc_setting_iv).setVisibility(View.VISIBLE);
		}

		// initView reads params fields directly, so UIRongChat.params must be set before this page
		// opens.
		initView(UIRongChat.params);
		
		// Both results of this call are ignored.
		RongIMClient.getInstance().setPushContentShowStatus(true, new RongIMClient.OperationCallback() {
			
			@Override
			public void onSuccess() {
				
			}
			
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				
			}
		});
	}

	/**
	 * 00:00:00格式时间转换
	 */
	public static String formatSeconds(long cutdown) {
		// Zero or negative gives "00:00"; under an hour gives mm:ss, so 125 gives "02:05";
		// otherwise hh:mm:ss, so 3725 gives 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5, which is
		// "01:02:05".
		if (cutdown <= 0) {
			return "00:00";
		}
		if (cutdown < 60) {
			return String.format(Locale.getDefault(), "00:%02d", cutdown % 60);
		}
		if (cutdown < 60 * 60) {
			return String.format(Locale.getDefault(), "%02d:%02d", cutdown / 60, cutdown % 60);
		}
		return String.format(Locale.getDefault(), "%02d:%02d:%02d", cutdown / (60 * 60), cutdown % (60 * 60) / 60, cutdown % 60);
	}

	/**
	 * 初始化界面
	 */
	public void initView(final ConversationParams params) {
		// Fills the header from params and starts the timers. It needs the fragment that onCreate
		// created, and it changes params.onlineCountDown in place as the countdown runs.
		TextView userNickName = findViewById(R.id.userNickName);
		ImageView rc_conversation_online_iv = findViewById(R.id.rc_conversation_online_iv);
		final TextView rc_conversation_online_tv = findViewById(R.id.rc_conversation_online_tv);
		final TextView rc_conversation_online_countdown = findViewById(R.id.rc_conversation_online_countdown);

		userNickName.setText(params.nickName);
		if(params.isOnline){
			rc_conversation_online_iv.setBackgroundResource(R.mipmap.rc_conversation_online_icon);
		}else{
			rc_conversation_online_iv.setBackgroundDrawable(null);
		}
		rc_conversation_online_tv.setText(params.online);

		// 接收方正在输入
		RongIMClient.setTypingStatusListener(new RongIMClient.TypingStatusListener() {
			@Override
			public void onTypingStatusChanged(Conversation.ConversationType conversationType, String targetId, Collection<TypingStatus> typingStatus) {
				// Only a private conversation with the current target changes the label; all other
				// events are ignored.
				if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
					if (targetId.equals(params.targetId)) {
						// typingStatus 非空表示对方正在输入
						if (typingStatus.size() > 0) {
							TypingStatus status = typingStatus.iterator().next(); // 单聊只取第一个状态
							String objectName = status.getTypingContentType();
							// The typing content type is compared with the MessageTag names of
							// TextMessage and VoiceMessage; any other type leaves the label as it
							// is.
							MessageTag tag = TextMessage.class.getAnnotation(MessageTag.class);
							String txtMsgTag = tag.value(); // 获取文字消息类型名
							tag = VoiceMessage.class.getAnnotation(MessageTag.class);
							String voiceMsgTag = tag.value(); // 获取语音消息类型名
							if (objectName.equals(txtMsgTag)) {
								// Each label change is posted with runOnUiThread so the view is
								// only touched on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										rc_conversation_online_tv.setText("对方正在输入");
									}
								});
							} else if (objectName.equals(voiceMsgTag)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										rc_conversation_online_tv.setText("对方正在讲话");
									}
								});
							}
						} else {
							// An empty collection means the peer stopped typing, so the online
							// text comes back.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									rc_conversation_online_tv.setText(params.online);
								}
							});
						}
					}
				}
			}
		});

		// 倒计时
		if (params.hasCountdown && params.onlineCountDown == 0) {
			if(params.isNeedAlert){
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isAlertShow) {
									showDialog();
								}
							}
						});
					}
				}, 0, 30*1000);
			}
			rc_conversation_online_countdown.setVisibility(View.VISIBLE);
			rc_conversation_online_countdown.setText("已完成");
		}

		if (params.hasCountdown && params.onlineCountDown > 0) {
			rc_conversation_online_countdown.setVisibility(View.VISIBLE);
			rc_conversation_online_countdown.setText("(" + formatSeconds(params.onlineCountDown) + ")");
			// The first tick comes one second after the initial label. Starting from 3, the label
			// shows "(00:03)", then "(00:02)" and "(00:01)"; at 0 the task is cancelled, the
			// dialog is posted if isNeedAlert is set, and the label becomes "已完成".
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					params.onlineCountDown--;
					if (params.onlineCountDown <= 0) {
						// Cancelling this task stops later ticks, but this run still posts the label
						// update below, so the final value of 0 shows as "已完成". The task is
						// cancelled, not the timer, as onDestroy may have cleared that field.
						cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 弹窗
								if(params.isNeedAlert){
									showDialog();
								}
							}
						});
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rc_conversation_online_countdown.setText("(" + formatSeconds(params.onlineCountDown) + ")");
							if (params.onlineCountDown == 0) {
								rc_conversation_online_countdown.setText("已完成");
							}
						}
					});
				}
			}, 1000, 1000);
		}
		
		// This covers a zero count even when hasCountdown is false, as long as no alert is needed;
		// with hasCountdown true, it repeats what the block at 202 already set.
		if(params.onlineCountDown == 0&&!params.isNeedAlert){
			rc_conversation_online_countdown.setVisibility(View.VISIBLE);
			rc_conversation_online_countdown.setText("已完成");
		}

		AsyncImageView rc_conversation_avatar_iv = findViewById(R.id.rc_conversation_avatar_iv);
		// An empty or null portrait leaves the avatar view unchanged.
		if (!TextUtils.isEmpty(params.portrait)) {
			rc_conversation_avatar_iv.setAvatar(Uri.parse(params.portrait));
		}
		((TextView) findViewById(R.id.rc_conversation_grade_tv)).setText(params.grade);

		LinearLayout rc_conversation_stars_container = findViewById(R.id.rc_conversation_stars_container);
		// A fractional grade is cut down, so "4.7" gives 4 stars. A grade that is not a number,
		// such as the empty one of a user not yet rated, shows no stars.
		int stars = 0;
		try {
			stars = (int) Float.parseFloat(params.grade);
		} catch (NumberFormatException e) {
		}
		// The container is cleared first so that calling initView again replaces the stars instead
		// of adding to them; a negative or zero grade adds none.
		rc_conversation_stars_container.removeAllViews();
		for (int i = 0; i < stars; i++) {
			View v = View.inflate(this, R.layout.activity_conversation_stars, null);
			rc_conversation_stars_container.addView(v);
		}

		((TextView) findViewById(R.id.rc_conversation_numbers_tv)).setText(params.numbers);

		// The phrases go into the fragment that onCreate created.
		conversationFragment.addCommonPhrase(params.commonPhrase);
	}

	public static void close() {
		// A second call finds mActivity null and does nothing.
		if (mActivity != null) {
			mActivity.finish();
			mActivity = null;
		}

	}

	/**
	 * 时间到提示对话框
	 */
	public void showDialog() {
		// The dialog cannot be cancelled, so only its two buttons close it; each button clears
		// isAlertShow before it calls the listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setMessage("您好，本次咨询服务已到时间，感谢您的支持，如需继续咨询，请您再次付费购买服务");
		builder.setCancelable(false);
		builder.setPositiveButton("立即购买", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isAlertShow = false;
				if (mOnConversationPageListener != null) {
					mOnConversationPageListener.onDialogBuy();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isAlertShow = false;
				if (mOnConversationPageListener != null) {
					mOnConversationPageListener.onDialogCancel();
				}
			}
		});
		builder.show();
		// The flag is written on the UI thread only, from here and from the button handlers, which
		// matches the posted reads in the alert task.
		isAlertShow = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(timer!=null){
			// Cancelling the timer stops the countdown and the alert tasks together, so neither
			// can post to this page after it is destroyed.
			timer.cancel();
			timer = null;
		}
		if(mOnConversationPageListener!=null){
			mOnConversationPageListener.onPageDestroy();
		}
		// A page opened since then has already put itself and its typing listener in place.
		if (mActivity == this || mActivity == null) {
			mActivity = null;
			RongIMClient.setTypingStatusListener(null);
		}
	}
}
