/*
 * Lists the records of the currently selected folder and drives their playback through
 * PlayerService. It calls the service directly when one is running and otherwise starts it with
 * the playback values packed into intent extras. Records load off the main thread in reload, which
 * runs again on resume and on the record and folder events handled in onEvent. PlayControllerView
 * forwards play, pause, skip, seek, repeat, pin and speed actions to the service. A polling thread
 * started in onPlayingInternal pushes the service's position back into the controller on the UI
 * thread. mLastPlayingRecord and mLastPlayingItemPosition are shared by item taps, the previous
 * and next buttons, and onResume.
 */
package me.openlight.shhy.ui.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.audio.BasePlayer;
import me.openlight.shhy.audio.RecordManager;
import me.openlight.shhy.audio.util.AudioUtil;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.util.DateUtil;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.component.PlayerService;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.FolderDTO;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.db.data.RecordInfoVO;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.DialogManager;
import me.openlight.shhy.ui.adapter.RecordAdapter;
import me.openlight.shhy.ui.internal.PlayControllerView;
import me.openlight.shhy.ui.internal.PlayProgressBar;
import me.openlight.shhy.ui.listener.QuickReturnListViewOnScrollListener;

public class RecordsFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = RecordsFragment.class.getSimpleName();

	private static final String RECORDS_AUTHORITY = "records";
	private static final String RECORDS_SCHEME = "settings";

	public static final Uri URI = new Uri.Builder().scheme(RECORDS_SCHEME).authority(RECORDS_AUTHORITY).build();

	/**
	 * True while the user's finger is on the progress bar. The poller's UI updates skip while it
	 * is set, so a drag is not overwritten. startPlaying clears it.
	 */
	private AtomicBoolean mIsSeeking = new AtomicBoolean(false);

	private ListView mRecordList;
	private RecordAdapter mAdapter;
	private Toolbar mToolbar;
	private FolderDTO mFolderDTO;

	private PlayControllerView mPlayControllerView;

	/**
	 * Adapter index of the record last started from the list. The previous and next buttons step
	 * from it, it is handed to the service, and onResume restores it from the service.
	 */
	private int mLastPlayingItemPosition;

	/**
	 * Set only once startPlaying's checks pass, or restored in onResume. The play button replays
	 * it when the service is not paused, and pin changes are saved against its id.
	 */
	private RecordInfoVO mLastPlayingRecord;

	/**
	 * Where the last drag ended, in progress bar units. A value above 0 makes the poller hold the
	 * bar there, and 0 means no hold is pending.
	 */
	private long mSeekPosition;

	/**
	 * Volatile because the poller reads it on its own thread while other code replaces it or sets
	 * it to null. A poller that no longer finds itself here leaves its loop.
	 */
	private volatile Thread mPlayingThread;

	/**
	 * Blank footer, as tall as the controller, created once the controller has been laid out.
	 */
	private View mFooter;

	@Override
	protected TrackerKeys.Screen getTrackerScreen() {
		return TrackerKeys.Screen.RECORDS;
	}

	@Override
	protected int onCreateView() {
		return R.layout.fragment_records;
	}

	@Override
	protected void setupUI(View view) {
		setupToolbarUI();
		// Hardware volume keys adjust the music stream while this window is in front.
		getActivity().getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mPlayControllerView = (PlayControllerView) findViewById(R.id.playControlView);

		mRecordList = (ListView) findViewById(android.R.id.list);
		mAdapter = new RecordAdapter(getActivity(), new ArrayList<RecordInfoVO>());
		mRecordList.setAdapter(mAdapter);
		mRecordList.setEmptyView(findViewById(R.id.empty));
		mRecordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode a tap toggles the row's check and never starts playback.
				if (mAdapter.isEditMode()) {
					mAdapter.checkItem(position);
				} else {
					RecordInfoVO record = mAdapter.getItem(position);
					mAdapter.setItemSelected(record);
					// Stored before startPlaying, because startPlaying passes this index on to the
					// service.
					mLastPlayingItemPosition = position;
					startPlaying(record);
					// The quick-return scroll listener may have slid the controller off screen;
					// this brings it back when playback starts.
					mPlayControllerView.setTranslationY(0);
				}
			}
		});
		mRecordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				if (!mAdapter.isEditMode()) {
					showItemMoreMenu(position);
				}
				// Returning true consumes the long press, so no item click follows it, even in
				// edit mode.
				return true;
			}
		});

		mPlayControllerView.setOnPlayClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerService playerService = PlayerService.get();
				// A paused service resumes where it stopped. Otherwise the last record restarts,
				// and nothing happens if nothing has played yet.
				if (playerService != null && playerService.isPaused()) {
					resumePlaying();
				} else {
					if (mLastPlayingRecord != null) {
						startPlaying(mLastPlayingRecord);
					}
				}
			}
		});

		mPlayControllerView.setOnPauseClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pausePlaying();
			}
		});

		mPlayControllerView.setOnPreviousClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapter.getCount() == 0) {
					return;
				}
				// Wraps around: with 5 items, stepping back from index 0 lands on index 4.
				if ((mLastPlayingItemPosition - 1) < 0) {
					mLastPlayingItemPosition = mAdapter.getCount() - 1;
				} else {
					mLastPlayingItemPosition = mLastPlayingItemPosition - 1;
				}
				// Any exception from the lookup or from starting playback is logged and swallowed.
				try {
					RecordInfoVO recordInfoVO = mAdapter.getItem(mLastPlayingItemPosition);
					startPlaying(recordInfoVO);
				} catch (Exception e) {
					LogUtil.e(TAG, e);
				}
			}

		});
		mPlayControllerView.setOnNextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapter.getCount() == 0) {
					return;
				}
				// Wraps around: with 5 items, stepping forward from index 4 lands on index 0.
				if ((mLastPlayingItemPosition + 1) >= mAdapter.getCount()) {
					mLastPlayingItemPosition = 0;
				} else {
					mLastPlayingItemPosition = mLastPlayingItemPosition + 1;
				}
				try {
					RecordInfoVO recordInfoVO = mAdapter.getItem(mLastPlayingItemPosition);
					startPlaying(recordInfoVO);
				} catch (Exception e) {
					LogUtil.e(TAG, e);
				}
			}

		});
		mPlayControllerView.setOnRewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerService playerService = PlayerService.get();
				// Rewind and fast forward act only while the service is playing; a paused player
				// ignores them.
				if (playerService != null && playerService.isPlaying()) {
					playerService.fastRewind();
				}
			}

		});
		mPlayControllerView.setOnFfClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerService playerService = PlayerService.get();
				if (playerService != null && playerService.isPlaying()) {
					playerService.fastForward();
				}
			}

		});

		mPlayControllerView.setOnProgressBarChangeListener(new PlayProgressBar.OnProgressBarChangeListener() {
			@Override
			public void onKeepTrackingTouch(PlayProgressBar view) {
				// Only the time label follows the finger. The bar's real update waits for the
				// drop, because the poller skips while this flag is set.
				mIsSeeking.set(true);
				PlayerService playerService = PlayerService.get();
				if (playerService != null) {

					int touchPosition = view.getCurrentPosition();
					mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(touchPosition));
				}
			}

			@Override
			public void onStopTrackingTouch(PlayProgressBar view) {
				// Clearing the flag and storing mSeekPosition lets the poller hold the bar at the
				// drop point for a few ticks, instead of jumping to a position read before the
				// drop took effect.
				mIsSeeking.set(false);
				PlayerService playerService = PlayerService.get();
				if (playerService != null) {
					int touchPosition = view.getCurrentPosition();
					mSeekPosition = touchPosition;
					playerService.setDuration(touchPosition);
					mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(touchPosition));
				}
			}

		});

		mPlayControllerView.setOnRepeatListener(new PlayControllerView.OnRepeatListener() {
			@Override
			public void onComplete(int startPosition) {
				PlayerService playerService = PlayerService.get();
				if (playerService != null) {
					playerService.setDuration(startPosition);
					mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(startPosition));
				}
			}
		});

		mPlayControllerView.setOnPinObserverListener(new PlayControllerView.OnPinObserverListener() {
			@Override
			public void onChanged(List<Integer> pinList) {
				// Pins are saved only when a record has played. The list is joined into one string
				// for storage, and startPlaying and onResume split it back.
				if (mLastPlayingRecord != null) {
					RecordManager recordManager = RecordManager.get();
					recordManager.updatePins(mLastPlayingRecord.get_id(), AudioUtil.join(pinList));
				}
			}
		});

		mPlayControllerView.setOnSpeedObserverListener(new PlayControllerView.OnSpeedObserverListener() {
			@Override
			public void onChanged(float speed) {
				// Applied at once. startPlaying also reads the controller's speed, so the next
				// record starts at the same rate.
				PlayerService playerService = PlayerService.get();
				if (playerService != null) {
					playerService.setSpeed(speed);
				}
			}
		});

		mPlayControllerView.setOnSpeedClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onEvent's ACTION_SPEED_CHANGED case writes the speed carried by the event back
				// into the controller.
				DialogManager.showSpeedChangeDialog(getActivity(), mPlayControllerView.getSpeed());
			}
		});

		// Runs after the controller's first layout, once its height is known. A footer of that
		// height keeps the last rows from sitting under the controller.
		mPlayControllerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mFooter = new View(getActivity());

				//noinspection ResourceType
				mFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mPlayControllerView.getHeight()));

				// The final false makes the footer unselectable, so taps on it never reach the
				// item click listener.
				mRecordList.addFooterView(mFooter, null, false);

				// removeOnGlobalLayoutListener exists from API 16. Older platforms only have the
				// older method name. Removing the listener keeps the footer from being added on
				// every layout pass.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mPlayControllerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				} else {
					mPlayControllerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				// Slides the controller out by up to its own height as the list scrolls, without
				// snapping to either end.
				final QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder()
					.footer(mPlayControllerView)
					.minFooterTranslation(mPlayControllerView.getHeight())
					.isSnappable(false)
					.build();
				mRecordList.setOnScrollListener(scrollListener);

			}
		});
	}

	private void setupToolbarUI() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitleTextColor(Color.WHITE);
		// Replaced by the folder name once reload has loaded mFolderDTO and calls
		// setupToolbarTitle.
		mToolbar.setTitle("title");

		mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mToolbar.inflateMenu(R.menu.menu_records);
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Unknown ids set res to false, so the toolbar treats the click as not handled.
				boolean res = true;
				switch (item.getItemId()) {
					case R.id.action_edit:
						editMode(true);
						break;
					case R.id.action_folder:
						DialogManager.showFolderSelectDialog(getActivity());
						break;
					case R.id.action_delete: {
						// Keys are adapter positions; only entries mapped to true are collected.
						// If nothing is checked, no dialog opens.
						Map<Integer, Boolean> checkedMap = mAdapter.getCheckedMap();
						List<RecordDTO> recordDTOList = new ArrayList<RecordDTO>();
						Boolean value;
						for (Integer key : checkedMap.keySet()) {
							value = checkedMap.get(key);
							if (value) {
								recordDTOList.add(mAdapter.getItem(key));
							}
						}
						if (recordDTOList.size() != 0) {
							DialogManager.showRecordDeleteDialog(getActivity(), recordDTOList);
						}
						break;
					}
					case R.id.action_move: {
						// Same collection as the delete case, handed to the move dialog instead.
						Map<Integer, Boolean> checkedMap = mAdapter.getCheckedMap();
						List<RecordDTO> recordDTOList = new ArrayList<RecordDTO>();
						Boolean value;
						for (Integer key : checkedMap.keySet()) {
							value = checkedMap.get(key);
							if (value) {
								recordDTOList.add(mAdapter.getItem(key));
							}
						}
						if (recordDTOList.size() != 0) {
							DialogManager.showRecordMoveDialog(getActivity(), recordDTOList);
						}
						break;
					}
					default:
						res = false;
						break;
				}
				return res;
			}
		});
	}

	/**
	 * Returns to normal mode; called from onResume and from a back press in edit mode.
	 */
	private void initToolbar() {
		editMode(false);
	}

	/**
	 * The four visibility calls depend on the item order in menu_records: items 0 and 1 show in
	 * normal mode, items 2 and 3 in edit mode. Hiding the controller during editing keeps playback
	 * controls out of the way while rows are being checked.
	 */
	private void editMode(boolean edited) {
		mAdapter.setEditMode(edited);
		mToolbar.getMenu().getItem(0).setVisible(!edited);
		mToolbar.getMenu().getItem(1).setVisible(!edited);
		mToolbar.getMenu().getItem(2).setVisible(edited);
		mToolbar.getMenu().getItem(3).setVisible(edited);
		mToolbar.setBackgroundColor(edited ? Color.GRAY : App.get().getResources().getColor(R.color.primary));

		if (edited) {
			mPlayControllerView.setVisibility(View.GONE);
		} else {
			mPlayControllerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The which indexes in the switch must match the order of entries in
	 * recording_long_click_menu.
	 */
	private void showItemMoreMenu(int position) {
		final RecordDTO record = mAdapter.getItem(position);

		String[] menus = getResources().getStringArray(R.array.recording_long_click_menu);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(record.getName());
		dialog.setItems(menus, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case 0:
						dialog.dismiss();
						DialogManager.showDetailRecordingInfo(getActivity(), record);
						break;
					case 1:
						dialog.dismiss();
						DialogManager.showRecordNameChangeDialog(getActivity(), record);
						break;
					case 2: {
						List<RecordDTO> recordDTOList = new ArrayList<RecordDTO>();
						recordDTOList.add(record);
						DialogManager.showRecordMoveDialog(getActivity(), recordDTOList);
						break;
					}
					case 3:
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						Uri uri = Uri.parse("file://" + record.getPath());
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.putExtra(Intent.EXTRA_SUBJECT, record.getName());
						// The MIME type is built from the record's format; for example, format
						// "mp3" gives "audio/mp3".
						intent.setType("audio/" + record.getRecordingFormat());
						getActivity().startActivity(intent);
						break;
					case 4:
						File file = new File(record.getPath());
						try {
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
							values.put(MediaStore.MediaColumns.TITLE, record.getName());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);

							// Any existing MediaStore row for this path is deleted before the
							// insert, so only one row exists for the file. The newly inserted URI
							// then becomes the default ringtone. Any failure is logged, and no
							// success toast is shown.
							Uri oldUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
							getActivity().getContentResolver().delete(oldUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
							Uri newUri = getApplicationContext().getContentResolver().insert(oldUri, values);
							RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
							Toast.makeText(getApplicationContext(), R.string.msg_ringtone_changed, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							LogUtil.e(TAG, e);
						}
						break;
					case 5:
						List<RecordDTO> recordDTOList = new ArrayList<RecordDTO>();
						recordDTOList.add(record);
						DialogManager.showRecordDeleteDialog(getActivity(), recordDTOList);
						break;
					case 6:
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						Uri uri2 = Uri.parse("file://" + record.getPath());
						intent2.setDataAndType(uri2, "audio/*");

						try {
							startActivity(intent2);
						} catch (Exception e) {
							LogUtil.e(TAG, e);
						}
						break;
					default:
						break;
				}
			}
		}).show();
	}

	@Override
	public boolean onBackPressed() {
		// Back leaves edit mode first. Only a back press in normal mode finishes, and the press is
		// always reported as consumed.
		if (mAdapter.isEditMode()) {
			initToolbar();
		} else {
			finish();
		}
		return true;
	}

	private void setupToolbarTitle() {
		// Returns early until reload has loaded the selected folder.
		if (mFolderDTO == null) {
			return;
		}
		mToolbar.setTitle(mFolderDTO.getName());

		PlayerService playerService = PlayerService.get();
		// Highlights the last played record only when the folder name taken from its path equals
		// the selected folder's name. Otherwise the highlight and the controller's record name are
		// cleared. Each empty path, record name or folder name returns early, leaving the previous
		// highlight as it was.
		if (playerService != null && mLastPlayingRecord != null) {
			String lastPlayingRecordPath = mLastPlayingRecord.getPath();
			if (TextUtils.isEmpty(lastPlayingRecordPath)) {
				return;
			}
			String lastPlayingRecordName = me.openlight.shhy.common.util.AudioUtil.extractRecordName(lastPlayingRecordPath);
			if (TextUtils.isEmpty(lastPlayingRecordName)) {
				return;
			}

			String lastPlayingRecordFolderName = me.openlight.shhy.common.util.AudioUtil.extractFolderName(lastPlayingRecordPath);
			if (TextUtils.isEmpty(lastPlayingRecordFolderName)) {
				return;
			}

			RecordInfoVO tmpRecordInfo = RecordRepo.get().getRecordInfoVOByName(lastPlayingRecordName);

			if (!TextUtils.equals(lastPlayingRecordFolderName, mFolderDTO.getName())) {
				mAdapter.setLastPlayingItem(null);
				mPlayControllerView.setCurrentPlayingRecordNameText(null);
			} else {
				mAdapter.setLastPlayingItem(tmpRecordInfo);
				mPlayControllerView.setCurrentPlayingRecordNameText(lastPlayingRecordName);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// reload runs asynchronously, so the list may still be empty while the controller is
		// rebuilt below from the service's state.
		initToolbar();
		reload();

		PlayerService playerService = PlayerService.get();
		if (playerService != null) {
			final long duration = playerService.getDuration();
			long currentPosition = playerService.getCurrentPosition();

			// Duration and position are longs cast to int for the progress bar.
			mPlayControllerView.setMax((int) duration);
			mPlayControllerView.setProgress((int) currentPosition);

			mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(currentPosition));
			mPlayControllerView.setTotalDurationText(DateUtil.displaySimpleTime(duration));

			mPlayControllerView.setSpeed(playerService.getSpeed());

			// A playing service also starts a fresh poller through onPlaying. A paused one only
			// updates the buttons.
			if (PlayerService.get().isPlaying()) {
				setupUiOnChangedPlayingState(PlayerService.get().getState());
				onPlaying();
			} else if (PlayerService.get().isPaused()) {
				setupUiOnChangedPlayingState(PlayerService.get().getState());
			}

			if (playerService.isRepeat()) {
				// When getB returns null, the duration is passed to setB before the repeat values
				// are handed to the controller.
				if (playerService.getB() == null) {
					playerService.setB((int) duration);
				}
				mPlayControllerView.setRepeatInfo(playerService.isRepeat(), playerService.getA(), playerService.getB());
			}

			// The screen is kept on only while playback is running and the preference allows it;
			// in every other case the flag is cleared.
			if (PreferenceUtil.getKeepScreenOnEnabled() && PlayerService.get().isPlaying()) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			PlayerService.LastPlayingRecordInfo lastPlayingRecordInfo = playerService.getLastPlayingRecordInfo();
			if (lastPlayingRecordInfo != null) {
				RecordDTO recordDTO = RecordRepo.get().get(lastPlayingRecordInfo.id);
				// If the record has since been deleted, the method returns here and
				// mLastPlayingRecord keeps its previous value.
				if (recordDTO == null) return;
				List<Integer> pinList = AudioUtil.split(recordDTO.getPins());
				mPlayControllerView.setPins(pinList);
				mLastPlayingRecord = RecordRepo.get().getRecordInfoVO(lastPlayingRecordInfo.id);
				mLastPlayingItemPosition = lastPlayingRecordInfo.itemPosition;
			}
		}
	}

	/**
	 * Fetches the selected folder and its records on a worker thread, then fills the adapter on
	 * the UI thread.
	 */
	private void reload() {
		AsyncTask<Object, Void, List> reloadTask = new AsyncTask<Object, Void, List>() {

			@Override
			protected void onPreExecute() {
				showProgress();
			}

			@Override
			protected List<RecordInfoVO> doInBackground(Object... params) {
				// Assigned on the worker thread and read later by setupToolbarTitle in
				// onPostExecute.
				mFolderDTO = FolderRepo.get().getSelectedFolder();
				List<RecordInfoVO> recordDTOList = RecordRepo.get().getListInSelectedFolder(mFolderDTO.get_id());
				return recordDTOList;
			}

			@Override
			protected void onPostExecute(List recordInfoList) {
				// The title and highlight are set before setItems swaps in the new list.
				setupToolbarTitle();
				dismissProgress();
				mAdapter.setItems(recordInfoList);
			}
		};

		// Unlike execute, which queues tasks one at a time on newer platforms, the thread pool
		// lets overlapping reloads run at once. Whichever finishes last sets the adapter.
		reloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setupUiOnChangedPlayingState(BasePlayer.PlayerState state) {
		mPlayControllerView.onPlayStateChanged(state);
	}

	/**
	 * Four checks run in order: null info, a missing database row, a missing file, and a
	 * zero-length file. Each shows a toast and returns with mLastPlayingRecord unchanged.
	 */
	private void startPlaying(RecordInfoVO recordInfoVO) {
		mIsSeeking.set(false);
		if (recordInfoVO == null) {
			Toast.makeText(App.get(), R.string.error_record_info_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		RecordDTO recordDto = RecordRepo.get().get(recordInfoVO.get_id());
		if (recordDto == null) {
			Toast.makeText(App.get(), R.string.error_record_info_not_found, Toast.LENGTH_LONG).show();
			return;
		}

		File file = new File(recordDto.getPath());
		if (!file.exists()) {
			Toast.makeText(App.get(), getString(R.string.error_recording_file_not_exists, recordDto.getPath()), Toast.LENGTH_LONG).show();
			return;
		}
		if (file.length() == 0L) {
			Toast.makeText(App.get(), getString(R.string.error_recording_file_empty, recordDto.getName()), Toast.LENGTH_LONG).show();
			return;
		}

		mLastPlayingRecord = recordInfoVO;

		// Pins are loaded from the stored string before playback starts, so markers show from the
		// first tick.
		List<Integer> pinList = AudioUtil.split(recordDto.getPins());
		mPlayControllerView.setPins(pinList);
		if (PreferenceUtil.getKeepScreenOnEnabled()) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// A running service is called directly. Otherwise the service is started with extras
		// carrying the same five values as the direct call.
		PlayerService playerService = PlayerService.get();
		if (playerService != null) {
			LogUtil.d(TAG, "playerService.startPlaying(recordDto.getPath());");

			playerService.startPlaying(recordDto.get_id(), recordDto.getRecordingFormat(), recordDto.getPath(), mLastPlayingItemPosition, mPlayControllerView.getSpeed());
		} else {
			// No running service yet: start it with the recording to play
			Intent intent = new Intent(App.get(), PlayerService.class);
			Bundle params = new Bundle();
			params.putLong("BDL.RECORDING_ID", recordDto.get_id());
			params.putString("BDL.RECORDING_FORMAT", recordDto.getRecordingFormat());
			params.putString("BDL.SONG_PATH", recordDto.getPath());
			params.putInt("BDL.ITEM_POSITION", mLastPlayingItemPosition);
			params.putFloat("BDL.SPEED", mPlayControllerView.getSpeed());
			intent.putExtras(params);
			App.get().startService(intent);
			LogUtil.d(TAG, "App.get().startService(intent);");
		}
	}

	private void pausePlaying() {
		PlayerService playerService = PlayerService.get();
		// No-op unless the service is playing. The button state flips to paused before the service
		// is told to pause.
		if (playerService != null && playerService.isPlaying()) {
			setupUiOnChangedPlayingState(BasePlayer.PlayerState.PAUSED);
			playerService.pausePlaying();
		}
	}

	private void stopPlaying() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PlayerService playerService = PlayerService.get();
		if (playerService != null) {
			playerService.stopPlaying();
		}
	}

	public void resumePlaying() {
		PlayerService playerService = PlayerService.get();
		// Public, and does nothing when already playing. The UI shows the playing state before the
		// service resumes.
		if (playerService != null && !playerService.isPlaying()) {
			setupUiOnChangedPlayingState(BasePlayer.PlayerState.PLAYING);
			playerService.resumePlaying();
		}
	}

	private void fastRewind() {
		PlayerService playerService = PlayerService.get();
		if (playerService != null) {
			playerService.fastRewind();
		}
	}

	private void fastForward() {
		PlayerService playerService = PlayerService.get();
		if (playerService != null) {
			playerService.fastForward();
		}
	}

	/**
	 * Events that change records or the selected folder trigger a full reload.
	 */
	public void onEvent(CjEvent event) {
		switch (event.getAction()) {
			case CjEvent.ACTION_CHANGE_NAME:
			case CjEvent.ACTION_RECORD_DELETED:
			case CjEvent.ACTION_RECORDING_COMPLETE:
			case CjEvent.ACTION_FOLDER_SELECTED:
				reload();
				break;
			case CjEvent.ACTION_MORE_BUTTON_CLICK:
				// Event data is an adapter position, handled like a long press, and ignored in
				// edit mode.
				int position = (int) event.getData();
				if (!mAdapter.isEditMode()) {
					showItemMoreMenu(position);
				}
				break;
			case CjEvent.ACTION_SPEED_CHANGED:
				mPlayControllerView.setSpeed((float) event.getData());
				break;
			case CjEvent.ACTION_RECORD_MOVED:
				reload();
				break;
			case CjEvent.ACTION_PLAYER_STATE_CHANGED:
				playerStateChanged(event.getData());
				break;
			case CjEvent.ACTION_PLAYING_STATE_CHANGED:
				playingStateChanged((int) event.getData());
				break;
		}
	}

	private void playerStateChanged(Object params) {
		// Event data is an Object array. Slot 0 holds the state code, and for
		// PLAYER_STATE_REPEAT_COMPLETED slot 1 holds a duration in the same units as the bar.
		Object[] tmpParams = (Object[]) params;
		// Each branch below that touches views runs through runOnUiThread. That call runs at once
		// on the UI thread and posts from any other thread, so this handler works whichever thread
		// delivers the event.
		final int state = (int) tmpParams[0];

		LogUtil.e(TAG, "Player : state=" + state);
		switch (state) {
			case PlayerService.PLAYER_STATE_STARTED:
				onPlaying();
				break;
			case PlayerService.PLAYER_STATE_COMPLETED: {
				// Dropping the reference ends the polling loop at its next pass.
				mPlayingThread = null;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The screen-on flag, progress and highlight are all reset, so the
						// controller shows a stopped track at 0.
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						setupUiOnChangedPlayingState(BasePlayer.PlayerState.STOPPED);
						mPlayControllerView.setProgress(0);
						mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(0));
						mAdapter.setLastPlayingItem(null);
					}
				});

			}
			break;
			case PlayerService.PLAYER_STATE_REPEAT_COMPLETED: {
				final int duration = (int) tmpParams[1];
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Slot 1 is passed to the controller's setB, and nothing else changes.
						mPlayControllerView.setB(duration);
					}
				});

			}
			break;

		}
	}

	/**
	 * Reads the duration on the calling thread, resets the controller on the UI thread, then
	 * starts a new poller.
	 */
	private void onPlaying() {
		final PlayerService playerService = PlayerService.get();
		if (playerService == null) return;
		final long duration = playerService.getDuration();
		LogUtil.d(TAG, "Playing duration : " + duration);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Progress is reset to 0 before the new max is set, so the bar never shows a
				// position from the previous track.
				mPlayControllerView.setProgress(0);
				mPlayControllerView.setMax((int) duration);
				mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(0));
				mPlayControllerView.setTotalDurationText(DateUtil.displaySimpleTime(duration));
				setupUiOnChangedPlayingState(playerService.getState());
				setupToolbarTitle();
			}
		});

		// Starting a new poller replaces mPlayingThread, which makes any earlier poller exit its
		// loop.
		onPlayingInternal();
	}

	private void onPlayingInternal() {
		final PlayerService playerService = PlayerService.get();
		if (playerService != null) {
			// Polls the player position every 50 ms while playing, until a newer thread replaces
			// this one
			mPlayingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The loop also ends when the service stops playing. An interruption
						// during sleep, or any other exception, is logged and ends the thread.
						while (playerService.isPlaying() && mPlayingThread == Thread.currentThread()) {
							// Read on the poller thread; the UI runnable below captures this
							// value.
							final long currentPosition = playerService.getCurrentPosition();

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Rechecked inside the runnable, because playback may stop or
									// a drag may begin between the read above and this code
									// running.
									if (playerService.isPlaying() && !mIsSeeking.get()) {
										if (mSeekPosition > 0) {
											mPlayControllerView.setProgress((int) mSeekPosition);
											mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(mSeekPosition));
											// Hold the progress bar at the dropped seek position
											// for three poll ticks (about 150 ms at the 50 ms
											// interval). This stops a position sampled before the
											// seek landed from snapping the bar back. On the
											// fourth tick mSeekHoldCount is reset and live positions
											// take over again. A seek to 0 is never held, because
											// only mSeekPosition > 0 enters this branch.
											if (mSeekHoldCount++ < 3) return;
											mSeekHoldCount = 0;
											mSeekPosition = 0;
										}
										// Once no hold is pending, the live position read by the
										// poller drives the bar and label.
										mPlayControllerView.setProgress((int) currentPosition);
										mPlayControllerView.setCurrentPositionText(DateUtil.displaySimpleTime(currentPosition));
									}
								}
							});
							Thread.sleep(50);
						}
						LogUtil.e(TAG, "PlayingThread stopped!");
					} catch (Exception e) {
						LogUtil.e(TAG, e);
					}

				}
			});
			mPlayingThread.start();
		}
	}

	int mPosition = 0, mOffset = 0;

	/**
	 * Counts poll ticks the bar has been held at mSeekPosition. It is read and written only inside
	 * the poller's UI runnables.
	 */
	int mSeekHoldCount = 0;

	private void playingStateChanged(int state) {
		LogUtil.e(TAG, "Player : state=" + state);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
}
