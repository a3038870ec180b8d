/*
 * Chat screen for a one-to-one or group conversation. A cursor loader supplies the message rows.
 * MessageAdapter draws each row as an incoming, outgoing or system bubble, with day headers, media
 * thumbnails and inline audio playback. Outgoing text, files and group commands leave as local
 * broadcasts on the dialer intent action, and media captured or picked in other activities comes
 * back through onActivityResult by request code. Paging of older messages is shared between
 * bindView and onLoadFinished through loadCount, lastLoadSize, lastCount, cursorPosition,
 * reachedEnd and initialLoadDone. Static fields such as scrollPending, pendingCompose and
 * capturedMediaPath are shared by every instance and by the listener classes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FileUtils;
import com.elvalio.itelmobiledialer.asyncloading.ImageFetcher;
import com.elvalio.itelmobiledialer.asyncloading.ImageSize;
import com.elvalio.itelmobiledialer.asyncloading.ImageSizeUtil;
import com.elvalio.itelmobiledialer.asyncloading.PlatformUtils;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.database.DatabaseContract;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactNameLookup;
import com.elvalio.itelmobiledialer.util.ContactPhoneResolver;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.itelmobiledialer.util.ResumeStateTracker;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The implemented interfaces tie the screen to its collaborators: loader callbacks feed the list,
 * popup dismissal can start a contact pick, and the emoticon pad, sound recorder and file transfer
 * fragments in the bottom panel call back into insertEmoticon, onRecordingSaved and
 * launchMediaSource.
 */
public class SendMessageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		PopupWindow.OnDismissListener, EmoticonPadFragment.OnEmoticonSelectedListener,
		SoundRecorderFragment.OnRecordingListener, FileTransferFragment.OnMediaSourceSelectedListener {
	/**
	 * Set true just before a text message is broadcast, so the next finished load scrolls to the
	 * last row; onLoadFinished clears it after every non-null load.
	 */
	public static boolean scrollPending = false;
	/**
	 * Static so the path is still known when the camera result arrives. It is set to the temp
	 * photo file before a photo capture, nulled before a video capture, and replaced by the
	 * recorded video's path on a successful video result.
	 */
	private static String capturedMediaPath;
	/**
	 * Subtracted, in pixels, from the screen width to give maxBubbleWidth.
	 */
	private static float sideMarginDp = 150.0f;
	/**
	 * True only between onResume and onPause of the most recently resumed or paused instance.
	 */
	public static boolean activityResumed = false;
	String phoneNumber = "";
	String groupId = null;
	boolean isGroupChat = false;
	/**
	 * Message text waiting to be sent or forwarded: sendToNumbers sends it to each chosen number,
	 * and contact-pick results pass it on as the "compose" extra of the new chat.
	 */
	public static String pendingCompose = "";
	public static String pendingNumber = "";
	public static Long lastTimestamp = null;

	/**
	 * When true, the next popup dismissal clears it and opens the system contact picker under
	 * request code 100.
	 */
	public static boolean pendingContactPick = false;
	ImageView menuButton;
	String groupName;
	MessageAdapter messageAdapter;
	private Handler handler;
	View optionsLayout;
	private int thumbSize;
	/**
	 * Number to display name, falling back to the number itself, so each contact lookup runs once
	 * per number.
	 */
	private HashMap<String, String> contactNames;
	/**
	 * Numbers whose contact photo must be reloaded on the next bind, bypassing the adapter's
	 * avatar cache; bindView removes each number after that one forced reload.
	 */
	HashSet<String> pendingSelections;
	Rect menuRect;
	Rect ownMessageRect;
	Rect emoRect;
	int menuOffsetY;
	int incomingPopupOffsetX;
	int popupMarginX;
	int popupMinTop;
	/**
	 * Hosts whichever bottom panel fragment (emoticons, file transfer, sound recorder)
	 * toggleBottomPanel last put in.
	 */
	FrameLayout emoPadContainer;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Widest media bubble in pixels: screen width minus sideMarginDp. For example, 1080 px at
	 * density 3 gives 1080 - 450 = 630.
	 */
	private int maxBubbleWidth;

	private Bitmap placeholderMedium;
	private Bitmap videoPlaceholder;
	private Bitmap fileIcon;
	private Bitmap audioIcon;

	/**
	 * A quarter of the screen width, for example 270 px on a 1080 px screen; used for video and
	 * missing-image thumbnails and as the image fetcher's size.
	 */
	private int mediaThumbSize;

	ImageFetcher imageLoader;
	private ImageButton fileTransferButton;
	/**
	 * Id of the button whose panel was shown last, so a second tap on the same button hides the
	 * panel.
	 */
	int selectedButtonId;
	DatabaseContract contactHelper;
	public ChatPopupWindow popupMenu;
	AudioPlayer audioPlayer;

	final int pageSize = 50;
	/**
	 * Cursor row count recorded after the last scroll adjustment; a later load whose
	 * cursorPosition equals it is taken to mean no older messages arrived.
	 */
	private int lastCount = 0;
	int cursorPosition = 0;
	/**
	 * Number of pages requested so far; bindView raises it by one each time the top row is bound
	 * while reachedEnd is false.
	 */
	int loadCount = 1;
	/**
	 * Value of loadCount when the previous load finished; a difference marks the current load as a
	 * page expansion.
	 */
	private int lastLoadSize = 1;
	/**
	 * Once true, binding the top row no longer requests another page.
	 */
	private boolean reachedEnd = false;

	EditText messageInput = null;
	ListView messageList = null;

	private LinearLayout optionsContainer = null;

	private ImageView headerIcon = null;
	ImageView presenceIcon = null;
	TextView nameText = null;
	private TextView numberText = null;
	private LinearLayout contactInfoBar = null;

	ImageButton sendButton = null;
	private ImageButton emoticonButton = null;
	ImageButton soundButton = null;
	private boolean isComposing = false;

	private volatile boolean isActive = true;
	String[] selectedNumbers = null;

	private boolean canRemoveMember = true;
	private boolean canShowMenu = true;
	private final int maxTextLength = 100;
	private String composeMessage = "";

	/**
	 * Audio row state keyed by file path. bindView replaces the entry on every bind, and openFile
	 * looks it up by the file's absolute path.
	 */
	Map<String, AudioItem> audioItems = new HashMap<String, AudioItem>();
	List<String> imagePaths = new ArrayList<String>();

	/**
	 * At most one countdown is kept; any running one is cancelled before a new one is started and
	 * when the activity is destroyed.
	 */
	CountDownTimer progressTimer = null;

	int listPosition = 0;

	/**
	 * Stays false until bindView first requests another page; until then onLoadFinished only
	 * updates the cursor and does no scroll handling.
	 */
	private boolean initialLoadDone = false;

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored and the adapter keeps its current cursor.
		if (cursor != null) {
			messageAdapter.swapCursor(cursor);
			// When cursorPosition is below pageSize (for example 30 < 50), the list position
			// becomes 30 and paging stops. Otherwise (for example 120) the position is capped at
			// 50 and further pages may be requested.
			if (cursorPosition < pageSize) {
				listPosition = cursorPosition;
				reachedEnd = true;
			} else {
				listPosition = pageSize;
				reachedEnd = false;
			}
			Log.d("Position", listPosition + "");
			if (initialLoadDone) {
				// After a send, jump to the newest row instead of restoring the reading position.
				if (scrollPending) {
					messageList.post(new ScrollToLastPositionTask(this));
					lastCount = cursor.getCount();
				} else {
					// A new page was requested and the count changed, so older rows were added:
					// restore the saved position so the rows the user was reading stay in view.
					if (loadCount != lastLoadSize && cursorPosition != lastCount) {
						messageList.post(new ScrollToSavedPositionTask(this));
						lastCount = cursor.getCount();
					} else if (loadCount != lastLoadSize && cursorPosition == lastCount) {
						reachedEnd = true;
						messageList.post(new ScrollToTopTask(this));
					} else if (loadCount == lastLoadSize && cursorPosition == lastLoadSize) {
						reachedEnd = true;
					}
				}
			}
			// Cleared on every load, so a scroll request made before the first page expansion is
			// dropped rather than carried into a later load.
			scrollPending = false;
			lastLoadSize = loadCount;
		}
	}

	/**
	 * The adapter starts with no cursor and no auto-requery; rows arrive only through swapCursor
	 * in the loader callbacks. It keeps two caches of its own: avatar bitmaps keyed by number or
	 * "ownimage", and decoded image dimensions keyed by path.
	 */
	final class MessageAdapter extends CursorAdapter {
		final SendMessageActivity activity = SendMessageActivity.this;
		DateFormat timeFormat;
		private HashMap<String, Bitmap> imageCache;
		private Bitmap placeholderBitmap;
		private LruCache<String, ImageSize> imageSizeCache;

		public MessageAdapter() {
			super(SendMessageActivity.this, null, false);
			// Day-only format, so two timestamps on the same day format to the same string and can
			// be compared for the day header.
			timeFormat = new SimpleDateFormat("dd, MMM yyyy");
			// Null values are stored on purpose to record "no photo"; containsKey, not get,
			// decides whether a lookup is still needed.
			imageCache = new HashMap<String, Bitmap>();
			placeholderBitmap = BitmapFactory.decodeResource(SendMessageActivity.this.getResources(),
					R.drawable.pic_phonebook_no_image);
			// Count-based LRU holding at most 100 image dimensions.
			imageSizeCache = new LruCache<String, ImageSize>(100);
		}

		/**
		 * Rebuilds every part of a recycled row from the current cursor row, because any view may
		 * still show the state of an earlier message. It may also trigger loading the next page of
		 * older messages.
		 */
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			MessageViewHolder holder = (MessageViewHolder) view.getTag();
			String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
			String number = cursor.getString(cursor.getColumnIndex("number"));
			Long dateMillis = cursor.getLong(cursor.getColumnIndex("date"));
			short messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
			int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));

			String filePath = null;
			// A "[file]:" prefix marks a file message; the rest is a local path. For example,
			// "[file]:/sdcard/a.jpg" gives "/sdcard/a.jpg".
			if (messageContent.startsWith("[file]:")) {
				filePath = messageContent.substring("[file]:".length());
			}
			// Saved because the cursor is moved to the previous row to compare days and must come
			// back before any further column reads.
			int position = cursor.getPosition();
			boolean newDay;
			{
				String currentDate = timeFormat
						.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
				String previousDate = "";
				if (cursor.moveToPosition(position - 1)) {
					previousDate = timeFormat
							.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
				}
				// Restores the current row; the later reads of date and position depend on it.
				cursor.moveToPosition(position);
				// A header is shown for the first row (no previous date) or whenever the day
				// differs from the row above.
				newDay = !previousDate.equalsIgnoreCase("")
						&& currentDate.equalsIgnoreCase(previousDate) ? false : true;
			}
			if (newDay) {
				String dateString = timeFormat
						.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
				// Today and yesterday are recognised by comparing formatted day strings with now
				// and with now minus one day.
				if (dateString.equals(timeFormat.format(new Date()))) {
					dateString = SendMessageActivity.this.getString(R.string.today);
				} else if (dateString.equals(timeFormat.format(new Date(
						System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)))) {
					dateString = SendMessageActivity.this.getString(R.string.yesterday);
				}
				holder.timeHeader.setVisibility(View.VISIBLE);
				holder.timeHeaderText.setText(dateString);
			} else {
				holder.timeHeader.setVisibility(View.GONE);
			}
			// Type 1 is drawn as an incoming bubble with the sender's name, type 0 as an outgoing
			// bubble with a delivery icon, and type 2 as plain system text with both bubbles
			// hidden.
			if (messageType == 1) {
				holder.meLayout.setVisibility(View.GONE);
				holder.heLayout.setVisibility(View.VISIBLE);
				holder.systemMessageText.setVisibility(View.GONE);
				if (filePath == null) {
					holder.messageHe.setText(EmoticonUtil.getSmiledText(context, messageContent));
					holder.messageHe.setVisibility(View.VISIBLE);
				} else {
					holder.messageHe.setVisibility(View.GONE);
				}
				holder.timeHe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
						new Date(dateMillis)));
				// The name is looked up once per number and cached, falling back to the number
				// when the lookup gives nothing.
				String contactName = contactNames.get(number);
				if (contactName == null) {
					contactName = ContactNameLookup.getContactName(SendMessageActivity.this, number);
					if (contactName == null || contactName.equals("")) {
						contactName = number;
					}
					contactNames.put(number, contactName);
				}
				holder.contactNameHe.setText(contactNames.get(number));
				// Listeners are recreated on every bind so they capture this row's content, time
				// and file, not those of the view's earlier row.
				holder.heLayout.setOnLongClickListener(new IncomingMessageLongClickListener(this, holder,
						messageContent, dateMillis));
				holder.multimediaHe.setOnClickListener(new IncomingMediaClickListener(this, filePath));
				holder.audioContentHe.setOnClickListener(new IncomingAudioClickListener(this, filePath));
			} else if (messageType == 0) {
				holder.heLayout.setVisibility(View.GONE);
				holder.meLayout.setVisibility(View.VISIBLE);
				holder.systemMessageText.setVisibility(View.GONE);
				if (filePath == null) {
					holder.messageMe.setText(EmoticonUtil.getSmiledText(context, messageContent));
					holder.messageMe.setVisibility(View.VISIBLE);
				} else {
					holder.messageMe.setVisibility(View.GONE);
				}
				holder.timeMe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
						new Date(dateMillis)));
				// Delivery codes map to icons: 404 failed, 200 delivered, 100 pending, -1 trying.
				if (deliveryStatus == 404) {
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);
				} else if (deliveryStatus == 200) {
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);
				} else if (deliveryStatus == 100) {
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);
				} else if (deliveryStatus == -1) {
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);
				}
				holder.meLayout.setOnLongClickListener(new OutgoingMessageLongClickListener(this, holder,
						messageContent, dateMillis));
				holder.multimediaMe.setOnClickListener(new OutgoingMediaClickListener(this, filePath));
				holder.audioContentMe.setOnClickListener(new OutgoingAudioClickListener(this, filePath));
			} else if (messageType == 2) {
				holder.meLayout.setVisibility(View.GONE);
				holder.heLayout.setVisibility(View.GONE);
				holder.systemMessageText.setVisibility(View.VISIBLE);
				holder.systemMessageText.setText(messageContent);
			}
			// Outgoing media goes in the "me" container, and every other type in the "he"
			// container.
			if (filePath != null) {
				RelativeLayout mediaLayout = null;
				if (messageType == 0)
					mediaLayout = holder.multimediaMe;
				else
					mediaLayout = holder.multimediaHe;
				// Status 1000 shows an animated loading image in a square of half the bubble width
				// minus both margins. For example, 630 / 2 - 2 × 90 = 135 px when 30 dp is 90 px.
				if (deliveryStatus == 1000) {
					mediaLayout.setVisibility(View.VISIBLE);
					int margin = ImageSizeUtil.dpToPx(30.0f, SendMessageActivity.this);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(maxBubbleWidth / 2
							- margin * 2, maxBubbleWidth / 2 - margin * 2);
					lp.setMargins(margin, margin, margin, margin);
					RecyclingImageView imageView = new RecyclingImageView(SendMessageActivity.this);
					imageView.setLayoutParams(lp);
					mediaLayout.removeAllViews();
					mediaLayout.addView(imageView);

					Glide.with(SendMessageActivity.this).load(Integer.valueOf(R.drawable.loading_image))
							.asGif().dontAnimate().into(imageView);

				} else {

					// The file type comes only from the path's extension: 100 image, 101 video,
					// 102 audio, -1 anything else or unknown.
					File fl = new File(filePath);
					String mimetype = determineFileMimeType(fl);
					int fileType = -1;
					if (mimetype != null) {
						if (mimetype.contains("image")) {
							fileType = 100;
						} else if (mimetype.contains("video")) {
							fileType = 101;
						} else if (mimetype.contains("audio")) {
							fileType = 102;
						}
					}
					if (fileType == 100) {
						boolean isFileExist = false;
						isFileExist = fl.exists();
						mediaLayout.setVisibility(View.VISIBLE);
						ImageView imageView = null;
						RelativeLayout.LayoutParams lp = null;
						float sizeMulti = 1;
						imageView = new RecyclingImageView(SendMessageActivity.this);
						if (isFileExist) {

							// Cached dimensions save decoding the image bounds on every bind.
							ImageSize image = getCachedImageSize(filePath);
							if (image == null) {
								image = ImageSizeUtil.getImageSize(filePath);
								ImageSize cachedSize = getCachedImageSize(filePath);

								if (cachedSize == null) {
									imageSizeCache.put(filePath, image);
								}
							}
							// Fit to the bubble width, capped at half the screen height
							float ratio = ((float) (maxBubbleWidth)) / image.width;
							int moutHeight = (int) Math.ceil(image.height * ratio);
							int moutWidth = maxBubbleWidth;
							float nratio = 1;
							// For example, a 1260×2000 image with maxBubbleWidth 630 has ratio 0.5
							// and height 1000. With a 1920 px screen that exceeds 960, so the
							// height becomes 960, nratio 0.48 and the width ceil(604.8) = 605.
							if (moutHeight > screenHeight / 2) {
								moutHeight = screenHeight / 2;
								nratio = ((float) moutHeight) / image.height;
								moutWidth = (int) Math.ceil(image.width * nratio);
							}
							// Any downscaling makes Glide decode at 40% of the target size,
							// keeping large photos cheap to hold.
							if (ratio < 1 || nratio < 1)
								sizeMulti = 0.4f;
							lp = new RelativeLayout.LayoutParams(moutWidth, moutHeight);
						} else {
							// A missing file gets a square thumbnail showing the placeholder
							// bitmap.
							lp = new RelativeLayout.LayoutParams(mediaThumbSize, mediaThumbSize);
						}
						imageView.setLayoutParams(lp);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						mediaLayout.removeAllViews();
						mediaLayout.addView(imageView);

						if (isFileExist) {
							Log.d("MobileDialer", "Size multi " + sizeMulti);
							Glide.with(SendMessageActivity.this).load(filePath).asBitmap().centerCrop().sizeMultiplier(sizeMulti).dontAnimate()
									.into(imageView);

						} else {
							imageView.setImageBitmap(placeholderMedium);
						}
					} else if (fileType == 101) {
						boolean isFileExist = false;
						isFileExist = fl.exists();
						mediaLayout.setVisibility(View.VISIBLE);
						ImageView imageView = null;
						RelativeLayout.LayoutParams lp = null;
						imageView = new RecyclingImageView(SendMessageActivity.this);
						lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						imageView.setLayoutParams(lp);
						RelativeLayout.LayoutParams lpv = new RelativeLayout.LayoutParams(mediaThumbSize,
								mediaThumbSize);
						ImageView thumbnailView = new ImageView(SendMessageActivity.this);
						thumbnailView.setLayoutParams(lpv);
						thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						mediaLayout.removeAllViews();
						mediaLayout.addView(thumbnailView);
						mediaLayout.addView(imageView);

						imageView.setImageResource(R.drawable.av_play_over_video_holo_dark);

						// Glide loads the thumbnail from the file only when it exists on Froyo or
						// later; otherwise the video placeholder is shown.
						if (isFileExist && PlatformUtils.hasFroyo()) {
							Glide.with(SendMessageActivity.this).load(filePath).asBitmap().centerCrop().sizeMultiplier(0.6f).into(thumbnailView);
						} else {
							thumbnailView.setImageBitmap(videoPlaceholder);
						}
					} else if (fileType == 102) {
						// A fresh AudioItem reads the file's duration and takes over this row's
						// play icon, label and duration views. Storing it by path replaces any
						// item bound earlier for the same file.
						AudioItem item = new AudioItem(filePath);

						if (messageType == 0) {
							item.setPlayIcon(holder.audioPlayIconMe);
							item.setPlayLabel(holder.playPauseTextMe);
							item.setDurationView(holder.durationTextMe);
							holder.audioContentMe.setVisibility(View.VISIBLE);
							holder.multimediaMe.setVisibility(View.GONE);
						} else {
							item.setPlayIcon(holder.audioPlayIconHe);
							item.setPlayLabel(holder.playPauseTextHe);
							item.setDurationView(holder.durationTextHe);
							holder.audioContentHe.setVisibility(View.VISIBLE);
							holder.multimediaHe.setVisibility(View.GONE);
						}
						audioItems.put(filePath, item);

					} else {
						mediaLayout.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						ImageView imageView = new ImageView(SendMessageActivity.this);
						imageView.setLayoutParams(lp);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						mediaLayout.removeAllViews();
						mediaLayout.addView(imageView);
						imageView.setImageBitmap(fileIcon);
					}
					// Hides audio views a recycled row may still show from an earlier audio
					// message.
					if (fileType != 102) {
						holder.audioContentHe.setVisibility(View.GONE);
						holder.audioContentMe.setVisibility(View.GONE);
					}
				}
			} else {
				// Plain text rows hide every media and audio container.
				holder.multimediaMe.setVisibility(View.GONE);
				holder.multimediaHe.setVisibility(View.GONE);
				holder.audioContentHe.setVisibility(View.GONE);
				holder.audioContentMe.setVisibility(View.GONE);
			}
			// Reaching the top row loads the next page of older messages
			if (cursor.getPosition() == 0 && !reachedEnd) {
				loadCount += 1;
				initialLoadDone = true;
				getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
			}
			if (messageType == 1) {
				// A number in pendingSelections forces one fresh photo lookup, after which normal
				// caching resumes.
				if (pendingSelections.contains(number)) {
					loadContactImage(number, holder, context, true);
					pendingSelections.remove(number);
				} else {
					loadContactImage(number, holder, context, false);
				}
			} else if (messageType == 0) {
				// The own avatar is resolved once and cached under "ownimage": first the own image
				// file decoded and scaled to thumbSize, then the own profile photo Uri, else a
				// stored null, so later binds use the placeholder without searching again.
				if (!imageCache.containsKey("ownimage")) {
					int width = thumbSize;
					int height = thumbSize;
					Bitmap bitmap = null;
					File bitmapFile = ContactImageUtil.getOwnImageFile(context, null);
					if (bitmapFile.exists()
							&& (bitmap = ContactImageUtil.decodeSampledBitmap(bitmapFile.getAbsolutePath(),
									width, height)) != null) {
						bitmap = ContactImageUtil.scaleBitmap(bitmap, width, height);
					} else {
						Uri uri = ContactNameLookup.getOwnPhotoUri(context);
						if (uri == null) {
							bitmap = null;
						} else {
							bitmap = ContactImageUtil.decodeBitmapFromUri(context, uri, width, height);
							bitmap = ContactImageUtil.scaleBitmap(bitmap, width, height);
						}
					}
					if (bitmap != null) {
						Log.d("MobileDialer", "bitmap me width " + bitmap.getWidth() + " height "
								+ bitmap.getHeight());
						holder.contactImageMe.setImageBitmap(bitmap);
						imageCache.put("ownimage", bitmap);
					} else {
						holder.contactImageMe.setImageBitmap(placeholderBitmap);
						imageCache.put("ownimage", null);
					}
				} else {
					Bitmap bitmap = imageCache.get("ownimage");
					if (bitmap != null) {
						holder.contactImageMe.setImageBitmap(bitmap);
					} else {
						holder.contactImageMe.setImageBitmap(placeholderBitmap);
					}
				}
			}
		}

		/**
		 * Uses the cached avatar unless the number is not cached yet or overwrite is set. A failed
		 * lookup caches null, so later binds show the placeholder without another lookup.
		 */
		private void loadContactImage(String number, MessageViewHolder holder, Context context,
				boolean overwrite) {
			if (!imageCache.containsKey(number) || overwrite) {
				Bitmap bitmap = ContactImageUtil.getContactPhoto(context, number, thumbSize, thumbSize);
				if (bitmap != null) {
					Log.d("MobileDialer", "bitmap he width " + bitmap.getWidth() + " height "
							+ bitmap.getHeight());
					imageCache.put(number, bitmap);
					holder.contactImageHe.setImageBitmap(bitmap);
				} else {
					imageCache.put(number, null);
					holder.contactImageHe.setImageBitmap(placeholderBitmap);
				}
			} else {
				Bitmap bitmap = imageCache.get(number);
				if (bitmap != null) {
					holder.contactImageHe.setImageBitmap(bitmap);
				} else {
					holder.contactImageHe.setImageBitmap(placeholderBitmap);
				}
			}
		}

		/**
		 * Inflates a row once and stores all of its child views in a holder tag, so bindView never
		 * needs findViewById.
		 */
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.ims_message_row, null);
			MessageViewHolder holder = new MessageViewHolder();
			holder.heLayout = (RelativeLayout) view.findViewById(R.id.he);
			holder.meLayout = (RelativeLayout) view.findViewById(R.id.me);
			holder.timeHeader = (LinearLayout) view.findViewById(R.id.time_header);
			holder.timeHeaderText = (TextView) view.findViewById(R.id.time_header_text);
			holder.messageHe = (TextView) view.findViewById(R.id.message_he);
			// Makes links inside message text clickable.
			holder.messageHe.setMovementMethod(LinkMovementMethod.getInstance());
			holder.timeHe = (TextView) view.findViewById(R.id.time_he);
			holder.messageMe = (TextView) view.findViewById(R.id.message_me);
			holder.messageMe.setMovementMethod(LinkMovementMethod.getInstance());
			holder.timeMe = (TextView) view.findViewById(R.id.time_me);
			holder.deliveryStatus = (ImageView) view.findViewById(R.id.delivery_status);
			holder.contactImageMe = (ImageView) view.findViewById(R.id.contact_image_me);
			holder.contactImageHe = (ImageView) view.findViewById(R.id.contact_image_he);
			holder.systemMessageText = (TextView) view.findViewById(R.id.system_message_text_view);
			holder.contactNameHe = (TextView) view.findViewById(R.id.contact_name_he);
			holder.multimediaMe = (RelativeLayout) view.findViewById(R.id.message_multimedia_me);
			holder.multimediaHe = (RelativeLayout) view.findViewById(R.id.message_multimedia_he);
			holder.audioContentMe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_me);
			holder.audioContentHe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_he);
			holder.audioPlayIconMe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_me);
			holder.audioPlayIconHe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_he);
			holder.playPauseTextMe = (TextView) view.findViewById(R.id.play_pause_textview_me);
			holder.playPauseTextHe = (TextView) view.findViewById(R.id.play_pause_textview_he);
			holder.durationTextMe = (TextView) view.findViewById(R.id.duration_and_message_textview_me);
			holder.durationTextHe = (TextView) view.findViewById(R.id.duration_and_message_textview_he);
			view.setTag(holder);
			return view;
		}

		/**
		 * Returns null when the path's dimensions were never cached or have been evicted.
		 */
		private ImageSize getCachedImageSize(String location) {
			return imageSizeCache.get(location);
		}

		/**
		 * Maps the file's extension, taken from its file URL, to a MIME type; for example,
		 * "clip.mp4" gives "video/mp4". It returns null for unknown extensions or when either
		 * caught exception occurs.
		 */
		private String determineFileMimeType(File file) {
			String type = null;
			try {
				String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			} catch (MalformedURLException malformedUrlException) {
				malformedUrlException.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.e("MobileDialer", "Eexeption in determineFileMimeType");
			}
			return type;
		}

		// Audio files are played inline; other files are handed to a viewer
		void openFile(File file) {
			String mimeType = determineFileMimeType(file);
			Log.d("Casey", "File Name " + file.getName() + " Type " + mimeType);
			if (mimeType != null) {
				if (mimeType.contains("audio")) {
					try {
						String absolutePath = file.getAbsolutePath();
						Log.i("robin", "filePath: " + absolutePath);
						AudioItem item = audioItems.get(absolutePath);
						if (item != null) {
							// Tapping the item that is playing pauses it: stopPlayback saves its
							// position and resets the player.
							if (item.playing) {
								audioPlayer.stopPlayback(item);
								return;
							}
							// The player is created on the first audio tap and reused after that.
							if (audioPlayer == null) {
								audioPlayer = new AudioPlayer();
							}
							try {
								// Only one item plays at a time; stopping the current one saves
								// its position so it can resume later.
								if (audioPlayer.isPlaying()) {
									audioPlayer.stopPlayback(audioPlayer.currentItem);
								}
								audioPlayer.currentItem = item;
								// setDataSource and prepare are needed on every start, because
								// stopPlayback leaves the player reset.
								audioPlayer.setDataSource(item.path);
								audioPlayer.setOnCompletionListener(new PlaybackCompletionListener(audioPlayer, item));
								audioPlayer.prepare();
								// intValueExact throws ArithmeticException when the saved position
								// does not fit an int; that is caught below and playback is
								// abandoned.
								int seekPosition = new BigDecimal(item.position).intValueExact();
								audioPlayer.seekTo(seekPosition);
								audioPlayer.start();
								if (progressTimer != null) {
									progressTimer.cancel();
								}
								// The countdown covers only what is left. For example, duration
								// 125000 ms with a seek to 5000 runs for 120000 ms.
								progressTimer = new PlaybackCountdownTimer(audioPlayer, item.durationMillis - seekPosition,
										seekPosition, item).start();
								item.playing = true;
								item.playIcon.setImageDrawable(getResources().getDrawable(
										R.drawable.ic_message_audio_pause));
								item.playLabel.setText(getResources().getString(R.string.pause_audio_im));
								return;
							} catch (IOException e) {
								e.printStackTrace();
								return;
							} catch (ArithmeticException e) {
								e.printStackTrace();
								return;
							}
						}
						// Audio with no bound AudioItem for its absolute path is not played.
						return;
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Robin", "Exception in opening audio file");
						return;
					}
				}
				// Non-audio files are handed to whichever app handles ACTION_VIEW for this Uri and
				// MIME type.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				startActivity(intent);
				return;
			}
			// Reached only when no MIME type could be determined.
			Log.d("Casey", "Showing alert dialog: can not determine file type");
			Toast.makeText(getApplicationContext(), R.string.can_not_determine_file_type, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Child views of one row, filled once in newView: the "He" fields belong to the incoming
	 * bubble and the "Me" fields to the outgoing one.
	 */
	static final class MessageViewHolder {
		RelativeLayout heLayout;
		LinearLayout timeHeader;
		RelativeLayout meLayout;
		TextView timeHeaderText;
		TextView messageHe;
		TextView timeHe;
		TextView messageMe;
		TextView timeMe;
		ImageView deliveryStatus;
		ImageView contactImageMe;
		ImageView contactImageHe;
		TextView systemMessageText;
		TextView contactNameHe;
		RelativeLayout multimediaMe;
		RelativeLayout multimediaHe;
		ViewGroup audioContentHe;
		ViewGroup audioContentMe;

		ImageView audioPlayIconMe;
		TextView playPauseTextMe;
		TextView durationTextMe;

		ImageView audioPlayIconHe;
		TextView playPauseTextHe;
		TextView durationTextHe;
	}

	/**
	 * Reads the chat target from the intent, measures the screen, wires every view and listener,
	 * starts loader 0, configures the image fetcher and the status receiver, and decides which
	 * compose buttons are shown.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_message);
		// The keyboard stays hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		handler = new Handler();
		contactHelper = DatabaseContract.getInstance(SendMessageActivity.this);
		groupId = getIntent().getStringExtra("groupid");
		groupName = getIntent().getStringExtra("groupname");
		// Groups without a supplied name fall back to "Group".
		if (groupName == null || groupName.length() == 0) {
			groupName = "Group";
		}

		phoneNumber = getIntent().getStringExtra("number");
		phoneNumber = contactHelper.normalizeNumber(phoneNumber);
		boolean createGroup = getIntent().getBooleanExtra("create_group", false);
		// Popup offsets converted from dp to pixels; at density 3 these are -120, -570 and 15.
		menuOffsetY = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				getResources().getDisplayMetrics()));
		incomingPopupOffsetX = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190,
				getResources().getDisplayMetrics()));
		popupMarginX = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
				.getDisplayMetrics()));
		popupMenu = new ChatPopupWindow(this);
		popupMenu.setOnDismissListener(this);
		contactNames = new HashMap<String, String>();

		// The raw "number" extra is read again: without it the chat is a group built from
		// "selectednumbers", each normalized; with it the number is normalized again.
		if ((phoneNumber = getIntent().getStringExtra("number")) == null) {
			String[] members = getIntent().getStringArrayExtra("selectednumbers");
			if (members != null) {
				isGroupChat = true;
				selectedNumbers = new String[members.length];
				Log.d("MobileDialer", "Group members ");
				for (int i = 0; i < members.length; i++) {
					selectedNumbers[i] = contactHelper.normalizeNumber(members[i]);
					Log.d("MobileDialer", "" + selectedNumbers[i]);
				}
			}
		} else {
			isGroupChat = false;
			phoneNumber = contactHelper.normalizeNumber(phoneNumber);
		}
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = 0;
		// Devices before HONEYCOMB_MR2 use the older getWidth; later ones use getSize.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		screenWidth = width;
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int height = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			height = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		}
		screenHeight = height;
		maxBubbleWidth = screenWidth - ImageSizeUtil.dpToPx(sideMarginDp, this);
		optionsContainer = (LinearLayout) findViewById(R.id.show_options_layout);
		optionsContainer.setVisibility(View.GONE);
		findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
		messageInput = (EditText) findViewById(R.id.message_out);
		messageInput.setOnEditorActionListener(new EditorActionListener(this));
		// The text watcher is added only for one-to-one chats with file transfer enabled.
		if (SIPProvider.getConfiguration().FILE_TRANSFER && !isGroupChat) {
			messageInput.addTextChangedListener(new MessageTextWatcher(this));
		}
		messageList = (ListView) findViewById(R.id.message_list);
		messageList.requestFocus();
		// The adapter is set before initLoader so finished loads always have an adapter to swap
		// into.
		messageAdapter = new MessageAdapter();
		messageList.setAdapter(messageAdapter);
		getSupportLoaderManager().initLoader(0, null, this);
		sendButton = (ImageButton) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new SendClickListener(this));
		emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);
		fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
		fileTransferButton.setOnClickListener(new FileTransferButtonClickListener(this));
		emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
		emoticonButton.setOnClickListener(new EmoticonButtonClickListener(this));
		soundButton = (ImageButton) findViewById(R.id.button_sound);
		soundButton.setOnClickListener(new SoundButtonClickListener(this));
		presenceIcon = (ImageView) findViewById(R.id.state);
		nameText = (TextView) findViewById(R.id.name);
		numberText = (TextView) findViewById(R.id.number);
		if (isGroupChat) {
			presenceIcon.setVisibility(View.GONE);
		}

		// Online status sets a first icon; the presence status below replaces it for states 1 to 4
		// and keeps it for any other state.
		if (contactHelper.getOnlineStatus(phoneNumber) == 1) {
			presenceIcon.setImageResource(android.R.drawable.presence_online);
		} else {
			presenceIcon.setImageResource(android.R.drawable.presence_offline);
		}

		if (!isGroupChat) {
			String contactName = ContactNameLookup.getContactName(this, phoneNumber);
			if (contactName != null && !contactName.equals("")) {
				nameText.setText(contactName);
				numberText.setText(phoneNumber);
				contactNames.put(phoneNumber, contactName);
			} else {
				nameText.setText(phoneNumber);
				numberText.setText(R.string.unknown);
				contactNames.put(phoneNumber, phoneNumber);
			}
		} else {
			updateParticipants();
			// A group with no id yet is still being created, so typing is disabled and a waiting
			// hint is shown.
			if (groupId == null) {
				nameText.setText(groupName);
				messageInput.setEnabled(false);
				messageInput.setHint("Please wait...");
			} else {
				groupName = DatabaseContract.getInstance(SendMessageActivity.this).getGroupName(groupId);
				nameText.setText(groupName);
			}
		}
		int state = contactHelper.getPresenceStatus(phoneNumber);
		if (state == 1) {
			presenceIcon.setImageResource(android.R.drawable.presence_online);
		} else if (state == 4) {
			presenceIcon.setImageResource(android.R.drawable.presence_offline);
		} else if (state == 2) {
			presenceIcon.setImageResource(android.R.drawable.presence_busy);
		} else if (state == 3) {
			presenceIcon.setImageResource(android.R.drawable.presence_away);
		}
		contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
		contactInfoBar.setOnClickListener(new ContactInfoClickListener(this));
		menuButton = (ImageView) findViewById(R.id.imageViewMenu);
		menuButton.setOnClickListener(new ToggleClickListener(this));
		optionsLayout = findViewById(R.id.include_options_layout);
		
		final TextView addPeopleView = (TextView) findViewById(R.id.textViewAddPeople);
		final TextView removePeopleView = (TextView) findViewById(R.id.textViewRemovePeople);
		final TextView leaveChatView = (TextView) findViewById(R.id.textViewLeaveChat);
		final TextView changeNameView = (TextView) findViewById(R.id.textViewChangeGroupName);
		if (!isGroupChat) {
			leaveChatView.setVisibility(View.GONE);
			removePeopleView.setVisibility(View.GONE);
			changeNameView.setVisibility(View.GONE);
		}

		// Both flags default to true when there is no group id. Owner flag 1 allows removing
		// members, and an inactive group (active flag not 1) hides the menu and the sending area.
		if (groupId != null) {
			canRemoveMember = DatabaseContract.getInstance(SendMessageActivity.this).getGroupOwnerFlag(groupId) == 1;
			canShowMenu = DatabaseContract.getInstance(SendMessageActivity.this).getGroupActiveFlag(groupId) == 1;
		}
		if (!canShowMenu) {
			menuButton.setVisibility(View.GONE);
			findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
		}
		if (!canRemoveMember) {
			removePeopleView.setVisibility(View.GONE);
		}
		optionsLayout = findViewById(R.id.include_options_layout);
		addPeopleView.setOnClickListener(new AddPeopleClickListener(this));
		removePeopleView.setOnClickListener(new RemovePeopleClickListener(this));
		leaveChatView.setOnClickListener(new LeaveChatClickListener(this));
		changeNameView.setOnClickListener(new ChangeGroupNameClickListener(this));
		placeholderMedium = BitmapFactory.decodeResource(getResources(),
				R.drawable.placeholder_medium);
		videoPlaceholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.video_placeholder);
		fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_icon_big);
		audioIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_file_icon);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		// For example, a 1080 px wide screen gives 270 px thumbnails.
		mediaThumbSize = width / 4;
		messageList.setOnScrollListener(new ImageFetchScrollListener(this));
		com.elvalio.itelmobiledialer.asyncloading.ImageCache.ImageCacheParams cacheParams = new com.elvalio.itelmobiledialer.asyncloading.ImageCache.ImageCacheParams(
				SendMessageActivity.this, "thumbs");
		// Memory cache of 10% of the maximum heap, in KB. For example, a 256 MB heap gives
		// 268435456 × 0.1 / 1024 ≈ 26214.
		cacheParams.memCacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024);
		imageLoader = new ImageFetcher(SendMessageActivity.this, mediaThumbSize);
		imageLoader.setLoadingImage(placeholderMedium);
		imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
		imageLoader.initCache();
		// A "compose" extra pre-fills the input, as forwarded from a contact pick.
		if (getIntent().hasExtra("compose")) {
			composeMessage = getIntent().getStringExtra("compose");
			messageInput.setText(composeMessage);
		}
		// The receiver is registered first, so this activity's own receiver also gets the
		// "changestatus" broadcast sent just below.
		LocalBroadcastManager.getInstance(SendMessageActivity.this).registerReceiver(statusReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
		Intent changeIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		changeIntent.putExtra("changestatus", true);
		LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(changeIntent);
		setStatus(ITelMobileDialerGUI.statusMessage);
		setActiveIndicator(SIPProvider.registered);
		thumbSize = UpdateChecker.getThumbnailSize(this);
		
		// Group creation is posted with a 100 ms delay through the handler, not run inside
		// onCreate.
		if (createGroup) {
			handler.postDelayed(new CreateGroupTask(this), 100L);
		}
		pendingSelections = new HashSet<String>();
		
		// With file transfer on in a one-to-one chat, the file and sound buttons are shown and the
		// send button is hidden; otherwise only the send button stays.
		if (!SIPProvider.getConfiguration().FILE_TRANSFER || isGroupChat) {
			fileTransferButton.setVisibility(View.GONE);
			soundButton.setVisibility(View.GONE);
		} else {
			sendButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// Set before super.onResume, so the flag is already true during the rest of resume.
		activityResumed = true;
		super.onResume();
		optionsContainer.setVisibility(View.GONE);
		ResumeStateTracker.activityResumed();
		// Lets image fetch tasks that onPause told to exit early run to completion again.
		imageLoader.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityResumed = false;
		// Background image work is unpaused but told to exit early, and the cache is flushed while
		// the screen is away.
		imageLoader.setPauseWork(false);
		imageLoader.setExitTasksEarly(true);
		imageLoader.flushCache();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ResumeStateTracker.activityLeft();
	}

	@Override
	protected void onDestroy() {
		// Stops receiving status broadcasts, stops the countdown and releases the player; the
		// image cache is closed last, after super.onDestroy.
		LocalBroadcastManager.getInstance(SendMessageActivity.this).unregisterReceiver(statusReceiver);
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		super.onDestroy();
		imageLoader.closeCache();
	}

	/**
	 * Caches a display name for every group member (the number itself when no name is found),
	 * shows the member count in the header, and hides the input when the group has no members.
	 */
	final void updateParticipants() {
		String participantsString = "";
		for (int i = 0; i < selectedNumbers.length; i++) {
			String name = ContactNameLookup.getContactName(SendMessageActivity.this, selectedNumbers[i]);
			String s = (i < selectedNumbers.length - 1) ? ", " : "";
			if (name != null && !name.equals("")) {
				participantsString += name + s;
				contactNames.put(selectedNumbers[i], name);
			} else {
				participantsString += selectedNumbers[i] + s;
				contactNames.put(selectedNumbers[i], selectedNumbers[i]);
			}
		}
		numberText.setText(selectedNumbers.length + " participants");
		if (selectedNumbers.length <= 0) {
			messageInput.setVisibility(View.GONE);
		} else {
			messageInput.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		if (findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE) {
			findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
			return;
		}
		if (optionsContainer.getVisibility() == View.VISIBLE) {
			optionsContainer.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each new or restarted load builds a MessageCursorLoader bound to this activity.
		return new MessageCursorLoader(this, SendMessageActivity.this);
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter no longer reads a closed one.
		messageAdapter.swapCursor(null);
	}

	/**
	 * Created with the activity; registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver statusReceiver = new StatusChangeReceiver(this);

	/**
	 * Works only while SIP is registered: it broadcasts "outgoingfile" with the normalized
	 * phoneNumber and the path, or else shows a toast.
	 */
	private void sendFileMessage(String filePath) {
		if (SIPProvider.registered) {
			broadcastToDialer("outgoingfile", contactHelper.normalizeNumber(phoneNumber), filePath);
		} else {
			Toast.makeText(SendMessageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public final void insertEmoticon(int position) {
		Emoticon emo = EmoticonUtil.emoticons.get(position);
		messageInput.setTextKeepState(messageInput.getText() + emo.text);
	}

	@Override
	public final void launchMediaSource(int which) {

		if (which == 0) {

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				File photoFile = null;
				try {
					// The file name uses a GMT timestamp in yyyyMMdd_HHmmss form; createTempFile
					// adds its own unique part before ".jpg".
					SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
					s.setTimeZone(TimeZone.getTimeZone("GMT"));
					String timeStamp = s.format(new Date());
					String imageFileName = "JPEG_" + timeStamp + "_";
					File storageDir;
					// The public Pictures folder is used, created when missing; before Froyo it is
					// built under external storage by hand.
					if (PlatformUtils.hasFroyo()) {
						storageDir = Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

						if (!storageDir.exists()) {
							storageDir.mkdir();
						}

					} else {
						storageDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
						if (!storageDir.exists()) {
							storageDir.mkdir();
						}

					}
					photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
					// Kept statically so the 101 result can send the file or, on cancel, delete
					// it.
					capturedMediaPath = photoFile.getAbsolutePath();
				} catch (IOException ex) {
					Log.e("MobileDialer", String.valueOf(ex));
				}
				if (photoFile != null) {
					// EXTRA_OUTPUT makes the camera write straight into the temp file.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

					startActivityForResult(takePictureIntent, 101);
				}
			}
		} else if (which == 1) {

			Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
				// The camera picks the video's path; a cancel must not delete an earlier capture.
				capturedMediaPath = null;
				startActivityForResult(takeVideoIntent, 103);

			}
		} else if (which == 4) {

		} else if (which == 3) {

			startActivityForResult(new Intent(SendMessageActivity.this, FileChooserActivity.class), 102);

		} else if (which == 2) {

			// Any exception thrown while starting the gallery picker is caught and only printed.
			Intent pickImageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			try {

				startActivityForResult(pickImageIntent, 104);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onRecordingSaved(String filePath) {
		if (filePath != null) {
			Log.d("MobileDialer", "Audio file path " + filePath);
			emoPadContainer.setVisibility(View.GONE);
			sendFileMessage(filePath);
		}
	}

	/**
	 * Puts a two-element array {number, payload} under an extra named by the action, so the
	 * receiver must read the same key. The "number" slot carries a group id for group commands.
	 */
	final void broadcastToDialer(String action, String number, String payload) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(action, new String[] { number, payload });
		LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(intent);
	}

	/**
	 * Posting to the handler runs the update on the thread that created it in onCreate, so callers
	 * need not be on that thread.
	 */
	public final void setStatus(final String statusMessage) {
		handler.post(new InfoTextUpdater(this, statusMessage));
	}

	public final void setActiveIndicator(final boolean active) {
		final int imageResource = active ? R.drawable.active : R.drawable.inactive;
		handler.post(new RegistrationStatusUpdater(this, imageResource));
	}

	/**
	 * Flips the options layout between visible and gone.
	 */
	final void toggleOptions() {
		if (optionsLayout.getVisibility() == View.GONE)
			optionsLayout.setVisibility(View.VISIBLE);
		else
			optionsLayout.setVisibility(View.GONE);
	}

	/**
	 * Listeners must be set through the chained setters before the view is created, because
	 * onCreateView applies them only once. getGroupName returns null before the view exists and
	 * "Group" when the field is empty.
	 */
	public static final class ChangeGroupNameDialog extends DialogFragment {

		private EditText groupNameInput;
		private Button okButton;
		private View.OnClickListener okClickListener;
		private Button cancelButton;
		private View.OnClickListener cancelClickListener;

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NO_TITLE, 0);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.ims_send_message_change_groupname_dialog_layout,
					container, false);
			cancelButton = (Button) view.findViewById(R.id.buttonCancel);
			okButton = (Button) view.findViewById(R.id.buttonOK);
			groupNameInput = (EditText) view.findViewById(R.id.editTextGroupName);
			if (okClickListener != null) {
				okButton.setOnClickListener(okClickListener);
			}
			if (cancelClickListener != null) {
				cancelButton.setOnClickListener(cancelClickListener);
			}
			return view;
		}

		public final ChangeGroupNameDialog setOkClickListener(View.OnClickListener listener) {
			okClickListener = listener;
			return this;
		}

		public final ChangeGroupNameDialog setCancelClickListener(View.OnClickListener listener) {
			cancelClickListener = listener;
			return this;
		}

		public final String getGroupName() {
			if (groupNameInput != null) {
				if (groupNameInput.getText().toString().length() > 0) {
					return groupNameInput.getText().toString();
				}
				return "Group";
			}
			return null;
		}
	}

	/**
	 * Screen-coordinate bounds of a view; returns null for a null view or when getLocationOnScreen
	 * throws NullPointerException.
	 */
	public static Rect getViewBounds(View view) {
		int[] location = new int[2];
		if (view == null) {
			return null;
		}
		try {
			view.getLocationOnScreen(location);
		} catch (NullPointerException e) {
			return null;
		}
		Rect rect = new Rect();
		rect.left = location[0];
		rect.top = location[1];
		rect.right = rect.left + view.getWidth();
		rect.bottom = rect.top + view.getHeight();
		return rect;
	}

	/**
	 * Playback state for one audio row: its path, saved position and total duration in
	 * milliseconds, whether it is playing, and the row views it updates.
	 */
	final class AudioItem {
		String path;
		long position = 0;
		long durationMillis;
		boolean playing = false;

		ImageView playIcon;
		TextView playLabel;
		TextView durationView;

		public AudioItem(String path) {
			this.path = path;
			durationMillis = parseDuration(path);
		}

		/**
		 * Total length in milliseconds, or 0 when the file is rejected or its duration metadata is
		 * missing or not a number.
		 */
		private long parseDuration(String path) {
			long duration = 0;
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
				} catch (java.lang.IllegalArgumentException e) {
					e.printStackTrace();
					retriever.release();
					return 0;
				}
				String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				Log.d("Robin", "Duration before parsing - " + time);
				retriever.release();
				duration = Long.parseLong(time);
			} catch (Exception ex) {
				ex.printStackTrace();
				duration = 0;
			}
			return duration;
		}

		/**
		 * Puts the row back into its play state; called whenever playback stops.
		 */
		public final void resetPlayButton() {
			playing = false;
			playIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_message_audio_play));
			playLabel.setText(getResources().getString(R.string.play_audio_im));
		}

		/**
		 * Minutes are not wrapped at an hour: 3725000 ms gives 62 minutes and 5 seconds, shown as
		 * "62:05".
		 */
		private String formatDuration(long duration) {
			if (duration <= 0)
				return "0:00";
			// Whole seconds within the current minute; e.g. 125000 ms gives 125000 % 60000 = 5000,
			// then 5000 / 1000 = 5, shown as "2:05".
			int seconds = (int) (duration % 60000) / 1000;
			String parsedTime = ((int) duration / 60000) + ":"
					+ (seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
			Log.d("Robin", "Duration after parsing - " + parsedTime);
			return parsedTime;
		}

		/**
		 * The saved position doubles as the displayed time, so the label shows elapsed playback.
		 */
		public final void setProgress(long progressMillis) {
			position = progressMillis;
			updateDurationText(position);
		}

		/**
		 * Each bind resets the icon to play, whatever state the row showed before.
		 */
		public final void setPlayIcon(ImageView playIcon) {
			this.playIcon = playIcon;
			this.playIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_message_audio_play));
		}

		public final void setPlayLabel(TextView playLabel) {
			this.playLabel = playLabel;
			this.playLabel.setText(R.string.play_audio_im);
		}

		public final void setDurationView(TextView durationView) {
			this.durationView = durationView;
			// Shows the file's total duration in spaced parentheses when the row is bound.
			this.durationView.setText("   (" + getDurationLabel(path) + ")   ");
		}

		/**
		 * Reads the metadata again and formats it the same way; for example, 65000 ms gives
		 * "1:05". Any failure gives "00:00".
		 */
		private String getDurationLabel(String filePath) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(filePath);
				} catch (java.lang.IllegalArgumentException e) {
					e.printStackTrace();
					retriever.release();
					return "00:00";
				}
				String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				Log.d("Robin", "Duration before parsing - " + time);
				retriever.release();
				long duration = Long.parseLong(time);
				int seconds = (int) (duration % 60000) / 1000;
				String parsedTime = ((int) duration / 60000) + ":"
						+ (seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
				Log.d("Robin", "Duration after parsing - " + parsedTime);
				return parsedTime;
			} catch (Exception e) {
				return "00:00";
			}
		}

		/**
		 * Formats through formatDuration, so zero or negative values show "0:00".
		 */
		public final void updateDurationText(long currentPlayPosition) {
			durationView.setText("   (" + formatDuration(currentPlayPosition) + ")   ");
		}
	}

	/**
	 * MediaPlayer that remembers which AudioItem it is playing, keeps the screen on during
	 * playback and uses the music stream.
	 */
	final class AudioPlayer extends MediaPlayer {
		AudioItem currentItem = null;
		public AudioPlayer() {
			super();
			setScreenOnWhilePlaying(true);
			setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		/**
		 * The position is read before reset, because reset discards it. After this the player must
		 * be given a data source and prepared again before it can play.
		 */
		public final void stopPlayback(AudioItem item) {
			item.setProgress(getCurrentPosition());
			pause();
			reset();
			item.playing = false;
			item.resetPlayButton();
			progressTimer.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For a group, the picked members are sent as one semicolon-joined string. For a
		// one-to-one chat, this screen closes and a new one starts group creation with the current
		// peer added; for example, picked ["222"] plus phoneNumber "111" gives ["222", "111"].
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> newMembers = data.getStringArrayListExtra("selectednumbers");
				String groupNameData = data.getStringExtra("groupname");
				if (isGroupChat) {
					broadcastToDialer("addgroupmember", groupId,
							UpdateChecker.join(";", newMembers.toArray(new String[newMembers.size()])));
				} else {
					finish();
					newMembers.add(phoneNumber);
					Log.d("MobileDialer", "Selected numbers " + newMembers);
					Intent intent = new Intent(SendMessageActivity.this, SendMessageActivity.class);
					intent.putExtra("selectednumbers",
							newMembers.toArray(new String[newMembers.size()]));
					intent.putExtra("groupname", groupNameData);
					intent.putExtra("create_group", true);
					startActivity(intent);
				}
			}
		} else if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> removedContacts = data.getStringArrayListExtra("selectednumbers");
				broadcastToDialer("removegroupmember", groupId,
						UpdateChecker.join(";", removedContacts.toArray(new String[removedContacts.size()])));
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				String number = ContactPhoneResolver.getInstance().getPhoneNumber(getApplicationContext(),
						data.getData());
				if (number != null) {
					Intent intent = new Intent(SendMessageActivity.this, SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					number = number.replaceAll("\\D", "");
					intent.putExtra("number", number);
					intent.putExtra("compose", pendingCompose);
					startActivity(intent);
				} else {
					Toast.makeText(SendMessageActivity.this, R.string.no_number_found, Toast.LENGTH_LONG)
							.show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(SendMessageActivity.this, R.string.no_contacts_selected, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				if (capturedMediaPath != null) {

					String imagePath = capturedMediaPath;
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					try {
						File f = new File(imagePath);
						Uri contentUri = Uri.fromFile(f);
						mediaScanIntent.setData(contentUri);
						sendBroadcast(mediaScanIntent);

					} catch (Exception ex) {
						Log.e("MobileDialer", "Eexption in adding Image or video to gallery");
						ex.printStackTrace();
					}

					Log.d("MobileDialer", "On activity result ok for image capture");
					Log.d("MobileDialer", "Current photo path : " + capturedMediaPath);
					sendFileMessage(capturedMediaPath);
				} else {
					Toast.makeText(SendMessageActivity.this, R.string.something_went_wrong,
							Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), R.string.image_capture_cancelled,
						Toast.LENGTH_SHORT).show();
				deleteCapturedFile(capturedMediaPath);
				Log.d("MobileDialer", "Image capture canceled");
			}
		} else if (requestCode == 102) {
			if (resultCode == RESULT_OK) {
				String path = FileUtils.getPath(SendMessageActivity.this, data.getData());

				sendFileMessage(path);

				Toast.makeText(SendMessageActivity.this, path, Toast.LENGTH_SHORT).show();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(SendMessageActivity.this, R.string.file_selection_cancelled,
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 103) {
			if (resultCode == RESULT_OK) {

				Log.d("MobileDialer", "On activity result ok for Video capture");
				capturedMediaPath = getPathFromUri(SendMessageActivity.this, data.getData());
				Log.d("MobileDialer", "Current video path " + capturedMediaPath);
				sendFileMessage(capturedMediaPath);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), R.string.video_capture_cancelled,
						Toast.LENGTH_SHORT).show();
				deleteCapturedFile(capturedMediaPath);
				Log.d("MobileDialer", "Video capture canceled");
			}
		} else if (requestCode == 104) {
			if (resultCode == RESULT_OK) {

				Uri imageUri = data.getData();
				Log.d("MobileDialer", "Uri " + imageUri);
				String path = FileUtils.getPath(SendMessageActivity.this, imageUri);
				Log.d("MobileDialer", "File path " + path);

				if (path == null || path.length() == 0 || !FileUtils.isLocal(path)) {
					Toast.makeText(SendMessageActivity.this,
							R.string.selected_file_is_not_locally_stored, Toast.LENGTH_LONG).show();
				} else {
					sendFileMessage(path);
				}

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(SendMessageActivity.this, R.string.image_selection_cancelled,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Results without data or without a "Return Action" extra stop here.
		if (data == null)
			return;

		if (!data.hasExtra("Return Action"))
			return;
		else if (data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText")) {
			String number = data.getStringExtra("NumberPicked");
			Intent intent = new Intent(SendMessageActivity.this, SendMessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			number = number.replaceAll("\\D", "");
			intent.putExtra("number", number);
			intent.putExtra("compose", pendingCompose);
			startActivity(intent);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		toggleOptions();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDismiss() {
		if (pendingContactPick) {
			pendingContactPick = false;
			startActivityForResult(
					new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 100);
		}
	}

	/**
	 * A null path is ignored; the result of delete is not checked.
	 */
	private static void deleteCapturedFile(String path) {
		if (path == null)
			return;

		try {
			File f = new File(path);
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries only the MediaStore DATA column and returns the first row's value; the cursor is
	 * closed in every case.
	 */
	private static String getPathFromUri(Context activity, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Broadcasts "creategroup" with the members joined by ";" and the group name.
	 */
	static void createGroup(SendMessageActivity activity, String[] members, String name) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("creategroup", new String[] { UpdateChecker.join(";", members), name });
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	// Text starting with "[file]:" is sent as a file transfer
	static void sendTypedMessage(SendMessageActivity activity) {
		String message = activity.messageInput.getText().toString().trim();
		if (SIPProvider.registered) {
			if (!message.equals("")) {
				if (message.startsWith("[file]:")) {
					// 7 is the length of "[file]:".
					activity.sendFileMessage(message.substring(7));
				} else {
					scrollPending = true;
					// With no group id the text goes to the normalized peer number; otherwise it
					// goes to the group.
					if (activity.groupId == null) {
						activity.broadcastToDialer("outgoingmessage",
								activity.contactHelper.normalizeNumber(activity.phoneNumber), message);
					} else {
						activity.broadcastToDialer("outgoinggroupmessage", activity.groupId, message);
					}
				}
				activity.messageInput.setText("");
			}
		} else {
			Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
		}
	}

	// Sends the message chosen in the popup (pendingCompose) to each number, as sendTypedMessage does
	final void sendToNumbers(String[] numbers) {
		// Registration is checked once before the loop, and each number is normalized separately.
		if (!SIPProvider.registered) {
			Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
			return;
		}
		for (String number : numbers) {
			if (pendingCompose.startsWith("[file]:")) {
				broadcastToDialer("outgoingfile", contactHelper.normalizeNumber(number), pendingCompose.substring(7));
			} else {
				scrollPending = true;
				broadcastToDialer("outgoingmessage", contactHelper.normalizeNumber(number), pendingCompose);
			}
		}
	}

	// Shows the panel for the tapped button, or hides it when the same button is tapped again
	static void toggleBottomPanel(SendMessageActivity activity, View view) {
		if (activity.selectedButtonId == view.getId() && activity.emoPadContainer.getVisibility() == View.VISIBLE) {
			activity.emoPadContainer.setVisibility(View.GONE);
			return;
		}
		activity.selectedButtonId = view.getId();
		activity.emoPadContainer.setVisibility(View.VISIBLE);
		if (view.getId() == R.id.button_emoticon) {
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.emo_pad_container, new EmoticonPadFragment(), "emopadfragment").commit();
			return;
		}
		if (view.getId() == R.id.button_filetransfer) {
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.emo_pad_container, new FileTransferFragment(), "filetransferfragment").commit();
			return;
		}
		if (view.getId() == R.id.button_sound) {
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.emo_pad_container, new SoundRecorderFragment(), "soundrecorderfragment").commit();
		}
	}

	/**
	 * Any existing "dialog" fragment is removed in the same transaction, and the transaction is
	 * added to the back stack so Back closes the dialog.
	 */
	static void showGroupMemberDialog(SendMessageActivity activity, String[] members) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (previous != null) {
			transaction.remove(previous);
		}
		transaction.addToBackStack(null);
		GroupMemberDialog.newInstance(members, activity.groupName, activity.groupId).show(transaction, "dialog");
	}

	/**
	 * Sends a single string extra, unlike broadcastToDialer's two-element array.
	 */
	static void sendDialerExtra(SendMessageActivity activity, String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * The header shows the new name as soon as the change is broadcast.
	 */
	static void changeGroupName(SendMessageActivity activity, String name) {
		activity.broadcastToDialer("changegroupname", activity.groupId, name);
		activity.groupName = name;
		activity.nameText.setText(name);
	}

	/**
	 * Shows again the menu and sending area that onCreate hides for an inactive group.
	 */
	static void enableMessageSending(SendMessageActivity activity) {
		activity.menuButton.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
	}
}
