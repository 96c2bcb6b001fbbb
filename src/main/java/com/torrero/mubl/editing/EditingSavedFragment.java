/*
 * Lists the projects saved in the local SQLite table t_project in a grid, newest first, and lets
 * the user open, retitle or delete each one. On every resume, GetData shows the host activity's
 * progress indicator, then GetProjectList refills the shared _projectList, closes the progress and
 * calls UpdateLayout, which switches between the empty-state panel and the grid. The inner adapter
 * reads that same list object, and its row buttons start the edit activities or a delete
 * confirmation. A confirmed delete removes the project's per-type scene rows, then its scene rows,
 * then the project row, and reloads the list.
 */
package com.torrero.mubl.editing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.create.ThemaEditActivity;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MThema;
import com.torrero.mubl.models.MThemaItem;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;

public class EditingSavedFragment extends Fragment implements
		View.OnClickListener {

	private static final int REQUEST_CODE_EDIT = 100;

	private View ui_rootView = null;
	private MainActivity _activity = null;
	private GridView ui_gdvEditingView = null;
	/**
	 * The adapter holds this same list object, so clearing and refilling it in GetProjectList also
	 * changes what the grid reads.
	 */
	private ArrayList<MThema> _projectList = new ArrayList<MThema>();
	private EditingViewAdapter m_adapter;

	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();

	public EditingSavedFragment() {
	}

	/**
	 * onAttach later overwrites this reference with whichever activity the fragment is attached
	 * to.
	 */
	public EditingSavedFragment(MainActivity activity) {
		_activity = activity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a MainActivity, because the progress calls and
		// transition overrides go through it.
		_activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ui_rootView = inflater.inflate(R.layout.main_editing_saved_fragment,
				container, false);

		// The grid reference must be found here, before onResume reaches UpdateLayout, which uses
		// it.
		LoadLayout();

		return ui_rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume means changes made in the activities started from a row appear
		// when the user comes back.
		GetData();
	}

	public void GetData() {
		// The progress shown here is closed at the end of GetProjectList, which runs synchronously
		// on this thread.
		_activity.ShowProgress(getString(R.string.str_loading));
		GetProjectList();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (ui_rootView != null) {
			ViewGroup parent = (ViewGroup) ui_rootView.getParent();
			if (parent != null)
				parent.removeView(ui_rootView);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// The adapter's click handlers call this fragment's startActivity, so every screen opened
		// from a row gets the fade transition.
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
	}

	private void GetProjectList() {
		// Clearing first keeps repeated reloads from duplicating rows.
		_projectList.clear();
		try {
			// rowid is named explicitly because SQLite's * does not include the implicit rowid.
			// Descending rowid puts the most recently inserted project first.
			String sql = "select rowid,* from t_project order by rowid DESC";
			Cursor bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
			if (bufCursor.moveToFirst()) {
				do {
					// A row that throws while being read is logged and skipped, and the remaining
					// rows still load.
					try {
						MThema bufThema = new MThema();
						int bufIndex = bufCursor.getColumnIndex("rowid");
						bufThema.ROWID = bufCursor.getInt(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_id");
						bufThema.id = bufCursor.getInt(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_theme_id");
						bufThema.theme_id = bufCursor.getString(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_name");
						bufThema.theme_name = bufCursor.getString(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_thumb");
						bufThema.thumb = bufCursor.getString(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_media");
						bufThema.media = bufCursor.getString(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_music_title");
						bufThema.music_title = bufCursor.getString(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_music_artist");
						bufThema.music_artist = bufCursor.getString(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_music_limit");
						bufThema.music_limit = bufCursor.getString(bufIndex);

						bufIndex = bufCursor
								.getColumnIndex("f_th_image_caption");
						bufThema.image_caption = bufCursor.getInt(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_th_text_title");
						bufThema.text_title = bufCursor.getInt(bufIndex);
						bufIndex = bufCursor
								.getColumnIndex("f_th_text_description");
						bufThema.text_description = bufCursor.getInt(bufIndex);

						bufIndex = bufCursor.getColumnIndex("f_create_date");
						bufThema.date_publish = bufCursor.getString(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_title");
						bufThema.title = bufCursor.getString(bufIndex);
						// Null title and content become empty strings, because getView calls
						// title.trim().
						if (bufThema.title == null)
							bufThema.title = "";
						bufIndex = bufCursor.getColumnIndex("f_content");
						bufThema.content = bufCursor.getString(bufIndex);
						if (bufThema.content == null)
							bufThema.content = "";

						_projectList.add(bufThema);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (bufCursor.moveToNext());
			}
			bufCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The progress is closed even when the query failed. UpdateLayout then shows the empty
		// panel if nothing was loaded.
		_activity.CloseProgress();
		UpdateLayout();
	}

	private void LoadLayout() {
		ui_gdvEditingView = (GridView) ui_rootView
				.findViewById(R.id.gdv_editing_list);
	}

	private void UpdateLayout() {
		// With zero projects the empty-state panel replaces the grid.
		if (_projectList.size() == 0) {
			((LinearLayout) ui_rootView.findViewById(R.id.lly_myvideo_empty))
					.setVisibility(View.VISIBLE);
			ui_gdvEditingView.setVisibility(View.GONE);
		} else {
			((LinearLayout) ui_rootView.findViewById(R.id.lly_myvideo_empty))
					.setVisibility(View.GONE);
			ui_gdvEditingView.setVisibility(View.VISIBLE);
			// The adapter is created once per grid; later loads only re-notify it with the refilled
			// list.
			if (ui_gdvEditingView.getAdapter() == null) {
				m_adapter = new EditingViewAdapter(_activity, _projectList,
						R.layout.row_editingsaveditem);
				ui_gdvEditingView.setAdapter(m_adapter);
			} else
				m_adapter.setItems(_projectList);
		}
	}

	/**
	 * Binds each MThema in items to a grid cell by position and wires that cell's delete, retitle
	 * and open buttons.
	 */
	private class EditingViewAdapter extends BaseAdapter {

		Holder holder = null;
		private ArrayList<MThema> items;
		private LayoutInflater mLayoutInflater;
		int resource;

		public EditingViewAdapter(Context context,
				ArrayList<MThema> mExamItemArrayList, int resource) {
			this.items = mExamItemArrayList;
			this.mLayoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Points the adapter at the given list and asks the grid to redraw its cells.
		 */
		public void setItems(ArrayList<MThema> items) {
			this.items = null;
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled convertView supplies the holder stored in its tag, so the view lookups
			// only run when a cell is first inflated.
			holder = new Holder();

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(resource, null);

				holder.ui_imvItem = (CornerNetImageView) convertView
						.findViewById(R.id.iv_esaved_image);
				holder.ui_txvName = (TextView) convertView
						.findViewById(R.id.txv_esaved_name);
				holder.ui_txvDate = (TextView) convertView
						.findViewById(R.id.txv_esaved_date);
				holder.ui_flyEdit = (FrameLayout) convertView
						.findViewById(R.id.fly_esaved_edit);
				holder.ui_flyItem = (FrameLayout) convertView
						.findViewById(R.id.fly_esaved_layout);
				holder.ui_flyDelete = (FrameLayout) convertView
						.findViewById(R.id.fly_esaved_delete);

				holder.mVgTopMargin = (ViewGroup) convertView
						.findViewById(R.id.vg_top_margin);
				holder.mVgBottomMargin = (ViewGroup) convertView
						.findViewById(R.id.vg_bottom_margin);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// title is captured as final so the retitle click handler can pass it on.
			final String title = items.get(position).title;
			final String date = items.get(position).date_publish;
			holder.ui_txvName.setText(title);
			// An empty or whitespace-only title shows a fixed placeholder string instead.
			if (title.trim().length() == 0)
				holder.ui_txvName.setText("제목없음");
			holder.ui_txvDate.setText(date);
			// The thumbnail URL is the fixed media host followed by the stored thumb path, with
			// spaces removed by RemoveSpaceInString.
			String thumbpath = Commons.RemoveSpaceInString("http://media.example"
					+ items.get(position).thumb);
			// 334 by 190 dp, converted to pixels for the current screen, sizes the rounded
			// thumbnail.
			int width = Commons.GetPixelValueFromDp(_activity, 334.0F);
			int height = Commons.GetPixelValueFromDp(_activity, 190.0F);
			holder.ui_imvItem.setSize(width, height);
			holder.ui_imvItem.setRound(5);
			holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);

			// Listeners are set again on every bind, so a recycled cell acts on its current
			// position rather than the one it was first built for.
			holder.ui_flyDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowDeletePop(position);
				}
			});
			holder.ui_flyEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent goIntent = new Intent(_activity,
							EditingEditTitleActivity.class);
					goIntent.putExtra("title", title);
					// ROWID tells the next screen which t_project row this is.
					goIntent.putExtra("proj_number", items.get(position).ROWID);
					startActivity(goIntent);
				}
			});
			holder.ui_flyItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent goIntent = new Intent(_activity,
							ThemaEditActivity.class);
					// The whole MThema is handed over through the static Commons.g_transObj rather
					// than the intent, alongside its ROWID.
					Commons.g_transObj = items.get(position);
					goIntent.putExtra("project_type", false);
					goIntent.putExtra("proj_number",
							items.get(position).ROWID);
					startActivity(goIntent);
				}
			});

			// The first cell gets a top spacer and the last cell a bottom spacer. With a single
			// project, position 0 matches the first branch, so only the top spacer shows.
			if (position == 0) {
				holder.mVgTopMargin.setVisibility(View.VISIBLE);
				holder.mVgBottomMargin.setVisibility(View.GONE);
			} else if (position == getCount() - 1) {
				holder.mVgTopMargin.setVisibility(View.GONE);
				holder.mVgBottomMargin.setVisibility(View.VISIBLE);
			} else {
				holder.mVgTopMargin.setVisibility(View.GONE);
				holder.mVgBottomMargin.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class Holder {
			CornerNetImageView ui_imvItem;
			TextView ui_txvName;
			TextView ui_txvDate;
			FrameLayout ui_flyItem;
			FrameLayout ui_flyDelete;
			FrameLayout ui_flyEdit;

			private ViewGroup mVgTopMargin;
			private ViewGroup mVgBottomMargin;
		}
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps, and only the positive button
	 * deletes.
	 */
	private void ShowDeletePop(final int position) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				_activity);
		alertDialogBuilder
				.setMessage("정말 삭제 하시겠습니까?")
				.setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DeleteSavedItem(position);
					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void DeleteSavedItem(int position) {
		// The position is resolved against _projectList when the user confirms, not when the
		// dialog opened.
		int projectRowId = _projectList.get(position).ROWID;
		// Scene rows are removed before the project row, and GetData then reloads the list and
		// refreshes the grid.
		if (delSavedProject(projectRowId)) {
			Commons.g_SqliteDb.delete("t_project", "ROWID='" + projectRowId
					+ "'", null);
			GetData();
		}
	}

	/**
	 * For each scene of the project, its f_type picks the detail table to clear. Photo goes to
	 * t_photoscene, video to t_videoscene, both music types to t_musicscene, and any other value
	 * to t_textscene. A failure on one scene is logged and the loop moves on.
	 */
	private boolean delSavedProject(int projectRowId) {
		boolean result = true;
		try {
			String sql = "select rowid,* from t_scenes where f_pno='"
					+ projectRowId + "'";
			Cursor bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
			if (bufCursor.moveToFirst()) {
				do {
					try {
						int bufIndex = bufCursor.getColumnIndex("rowid");
						int rowId = bufCursor.getInt(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_type");
						String sql2;
						switch (bufCursor.getInt(bufIndex)) {
						case MThemaItem.ITEM_TYPE_PHOTO:
							sql2 = "delete from t_photoscene where f_sno='"
									+ rowId + "'";
							break;
						case MThemaItem.ITEM_TYPE_VIDEO:
							sql2 = "delete from t_videoscene where f_sno='"
									+ rowId + "'";
							break;
						case MThemaItem.ITEM_TYPE_MUSIC:
						case MThemaItem.ITEM_TYPE_MUSICLIBRARY:
							sql2 = "delete from t_musicscene where f_sno='"
									+ rowId + "'";
							break;
						default:
							sql2 = "delete from t_textscene where f_sno='"
									+ rowId + "'";
							break;
						}
						Commons.g_SqliteDb.execSQL(sql2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (bufCursor.moveToNext());
			}
			bufCursor.close();
			// The scene rows are deleted only after the loop, because the loop needs their rowids
			// to find the detail rows.
			sql = "delete from t_scenes where f_pno='" + projectRowId + "'";
			Commons.g_SqliteDb.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result is handled here, so the list depends on the reload in onResume.
		switch (requestCode) {
		default:
			return;
		}
	}
}
