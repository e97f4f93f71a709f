/*
 * Lets the user manage per-category text filters stored in the database: the action bar drop-down
 * picks a category, and the list shows that category's rows from queryFilters for the logged-in
 * user. The options menu opens an add dialog, and the long-press context menu edits or deletes a
 * row. Every change goes through flushFilters, which swaps in a fresh cursor and, after database
 * writes, rebuilds the App's in-memory filter group for the selected category from that cursor.
 * The cursor and its adapter are recreated in onStart and released in onStop.
 */
package tice.twitterwalk.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.R;

/*
 * 信息过滤
 */
public class FilterActivity extends SherlockListActivity
implements ActionBar.OnNavigationListener
{
	/**
	 * Ids for showDialog; the activity caches one dialog per id, so onCreateDialog builds each
	 * dialog once and onPrepareDialog refreshes it on every show.
	 */
	private static final int DIALOG_ADD = 1; //添加Dialog标识
	private static final int DIALOG_EDIT = 2; //更改Dialog标识
	
	private App mApp; 
	
	/**
	 * Loaded from the same array that fills the drop-down, so the selected navigation index also
	 * indexes this array for dialog titles.
	 */
	private String[] mLocations; //过滤种类数组
	
	/**
	 * Last category index seen, compared in onNavigationItemSelected so the list is requeried only
	 * when the selection really changes.
	 */
	private int mSelected; //当前选择的过滤种类Drop窗口索引
	
	private Cursor mCursor; //数据库Cursor对象
	
	/**
	 * Both stay -1 until a context menu item is picked; edit and delete read them afterwards.
	 */
	private long mSelectedFilterId; //Context menu中选择的过滤器Id
	private int mSelectedPosition; //Context menu中选择的过滤器在列表中的位置
	
	private FilterAdapter mFilterListAdapter; //过滤列表Adapter
	
	private ActionBar mActionBar; //Actionbar
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filter_list);
		
		mApp = (App)getApplicationContext();
		
		//资源，可以过滤的位置
		mLocations = getResources().getStringArray(R.array.tweets_content_filter_keys);

		//过滤种类适配器，与Actionbar Drop窗口绑定
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getSupportActionBar().getThemedContext(), R.array.tweets_content_filter_keys,
				R.layout.sherlock_spinner_item); //标题展示样式

		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item); //Drop样式
		//Actionbar

		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); //Drop模式
		mActionBar.setListNavigationCallbacks(adapter, this); //确定Drop帮定
		mActionBar.setDisplayHomeAsUpEnabled(true);
		//取得Actionbar中的选择
		mSelected = mActionBar.getSelectedNavigationIndex();
		
		//Context menu信息初始化
		mSelectedFilterId = -1;
		mSelectedPosition = -1;
		
		//注册Context menu
		registerForContextMenu(getListView());
	}
	
	//开始管理Cursor
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//取得Cursor对象
		mCursor = mApp._DBHelper.queryFilters(mApp._Username, mActionBar.getSelectedNavigationIndex());
		//管理Cursor
		startManagingCursor(mCursor);

		//创建Adapter
		mFilterListAdapter = new FilterAdapter(this, mCursor);
		// A new adapter is built around each new cursor because onStop passed null to the previous
		// adapter's changeCursor.
		getListView().setAdapter(mFilterListAdapter);
	}

	//停止管理
	@Override
	protected void onStop()
	{
		super.onStop();
		
		//停止管理
		if (mCursor != null)
			stopManagingCursor(mCursor);
		// The adapter closes the cursor it lets go of; onStart makes a new cursor and adapter.
		mFilterListAdapter.changeCursor(null);
	}

	//Actionbar Drop窗口中的选择发生变化
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		//有变化
		if (mSelected != itemPosition)
		{
			flushFilters(false); //刷新过滤列表，注意，这里不对全局过滤器组失效
			mSelected = itemPosition; //选择窗口发生变化
		}
		return true;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.filters_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.add_filter:
				showDialog(DIALOG_ADD); //弹出过滤增加对话框
			break;
		default:
		}

		// Returns true for every item, including ones not handled here.
		return true;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		//创建弹出菜单
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filters_context_menu, menu);
	}

	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		// info.id is the row id the CursorAdapter reports for the pressed item and info.position
		// is its index in the cursor; both are stored before showDialog so onPrepareDialog and
		// updateFilter can find the row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		//得到选中项在cursor中的Id
		mSelectedFilterId = info.id;
		//得到选中项在cursor中的位置
		mSelectedPosition = info.position;

		switch (item.getItemId())
		{
			case R.id.edit_filter:
				showDialog(DIALOG_EDIT); //弹出过滤内容修改对话框
			break;
			case R.id.delete_filter:
				//在数据库中删除
				mApp._DBHelper.deleteFilter(mApp._Username, mSelectedFilterId);
				//更新过滤组
				flushFilters(true);
			break;
			default:
				handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		//显示对话框，绑定内容和按钮
		LayoutInflater inflater = getLayoutInflater();
		View content = inflater.inflate(R.layout.filter_dialog_content, null);
		// Declared final so the OK listener below reads the text of this same view when the button
		// is pressed.
		final EditText editText = (EditText)content.findViewById(R.id.filter_dialog_edittext);
		AlertDialog.Builder addDialogBuilder = new AlertDialog.Builder(this).setView(content);
		
		//过滤信息对话框
		Dialog dialog = null;
		
		if (id == DIALOG_ADD)
		{
			String addDialogTitle = getResources().getString(
					R.string.add_filter_dialog_title,
					mLocations[mActionBar.getSelectedNavigationIndex()]);

			dialog = addDialogBuilder
					.setTitle(addDialogTitle)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							addFilter(editText.getText().toString()); //增加过滤
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
		}
		else if (id == DIALOG_EDIT)
		{
			//显示对话框，绑定内容和按钮
			String editDialogTitle = getResources().getString(
					R.string.edit_filter_dialog_title,
					mLocations[mActionBar.getSelectedNavigationIndex()]);

			dialog = addDialogBuilder
					.setTitle(editDialogTitle)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							updateFilter(editText.getText().toString()); //修改过滤
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
		}
		else
			dialog = super.onCreateDialog(id);
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Titles are recomputed here because the cached dialog keeps the title of the category
		// selected when it was first created.
		super.onPrepareDialog(id, dialog);
		
		//显示对话框
		if (id == DIALOG_ADD)
		{
			//显示对话框，绑定内容和按钮
			String addDialogTitle = getResources().getString(
					R.string.add_filter_dialog_title,
					mLocations[mActionBar.getSelectedNavigationIndex()]);
			((AlertDialog)dialog).setTitle(addDialogTitle);

			// The dialog is reused, so text left from its last use is cleared here.
			EditText editText = (EditText)((AlertDialog)dialog).findViewById(R.id.filter_dialog_edittext);
			//让编辑框成空
			editText.setText(""); 
		}
		else if (id == DIALOG_EDIT)
		{
			//显示对话框，绑定内容和按钮
			String editDialogTitle = getResources().getString(
					R.string.edit_filter_dialog_title,
					mLocations[mActionBar.getSelectedNavigationIndex()]);
			((AlertDialog)dialog).setTitle(editDialogTitle);

			//让cursor指向选中的项，第一个项的position为0
			mCursor.moveToPosition(mSelectedPosition);
			//从cursor中得到过滤的内容字符串
			String filterContent = mCursor.getString(DBTweetsHelper.COL_FILTER_CONTENT);
			// The edit box is prefilled with the stored text of the row at mSelectedPosition; for
			// example, pressing the third row reads position 2.
			EditText editText = (EditText)((AlertDialog)dialog).findViewById(R.id.filter_dialog_edittext);
			//放到editText中
			editText.setText(filterContent);
		}
	}

	//负责刷新列表，如果需要的时候需要更新全局过滤器
	private void flushFilters(boolean bUpdateGlobalFilters)
	{
		// The replaced cursor is closed below, so the activity manages the new one instead: a
		// managed closed cursor would be requeried on restart and throw.
		stopManagingCursor(mCursor);
		//取得当前选择的过滤种类的全部过滤数据
		mCursor = mApp._DBHelper.queryFilters(mApp._Username, mActionBar.getSelectedNavigationIndex());
		startManagingCursor(mCursor);
		mFilterListAdapter.changeCursor(mCursor); //更新mCurson

		if (bUpdateGlobalFilters)
		{
			// Rebuilding walks the cursor, so its position is saved and restored afterwards; a
			// freshly queried cursor starts at -1, before the first row.
			int currentCursorPosition = mCursor.getPosition();

			// The group for the selected category is emptied first so deleted or edited entries do
			// not linger; rows are then re-added with the type and content read from each row.
			mApp.clearTweetsFilter(mActionBar.getSelectedNavigationIndex()); //清空对应类别的全局过滤器
			// With 3 rows, moveToFirst and two successful moveToNext calls give 3 addFilter calls;
			// the third moveToNext returns false and ends the loop. An empty cursor adds nothing,
			// leaving the group cleared.
			if(mCursor.getCount() != 0 && mCursor.moveToFirst()) //mCursor不为空
			{
				do{
					//更新对应过滤种类的全局过滤组
					mApp.addFilter(mCursor.getInt(DBTweetsHelper.COL_FILTER_TYPE), mCursor.getString(DBTweetsHelper.COL_FILTER_CONTENT));
				} while(mCursor.moveToNext());
			}

			//mCursor 重新定位到上一次的位置
			mCursor.moveToPosition(currentCursorPosition);
		}
	}

	/**
	 * Binds each filter row's content column to a one-line text item.
	 */
	private class FilterAdapter extends CursorAdapter
	{
		public FilterAdapter(Context context, Cursor c)
		{
			// Passing false turns off automatic requery, so the list is updated only through
			// changeCursor.
			super(context, c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			//得到显示内容
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			// The holder saved in newView avoids a findViewById for each bound row.
			viewHolder.filterContent.setText(cursor.getString(DBTweetsHelper.COL_FILTER_CONTENT));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			//创建FilterActivity的布局设置
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			//缓存子视图
			ViewHolder viewHolder = new ViewHolder();
			//文本显示内容为过滤内容
			viewHolder.filterContent = (TextView)view.findViewById(android.R.id.text1);
			view.setTag(viewHolder);
			return view;
		}
	}

	/**
	 * Holds the row's text view, stored as the view's tag.
	 */
	private static class ViewHolder
	{
		TextView filterContent;
	}

	/**
	 * Inserts a row for the logged-in user under the currently selected category, then refreshes
	 * the list and rebuilds that category's global filters.
	 */
	private void addFilter(String filterContent)
	{
		//封装过滤数据
		ContentValues filtersValues = new ContentValues(2);
		filtersValues.put("username", mApp._Username);
		filtersValues.put("filtertype", mActionBar.getSelectedNavigationIndex());
		filtersValues.put("filtercontent", filterContent);

		//插入过滤数据
		mApp._DBHelper.insertFilter(mApp._Username, filtersValues);

		//刷新过滤列表，对全局过滤组失效
		flushFilters(true);
	}

	/**
	 * Rewrites the row picked in the context menu (mSelectedFilterId) with the new text and the
	 * current category, then refreshes as addFilter does.
	 */
	private void updateFilter(String filterContent)
	{
		ContentValues filtersValues = new ContentValues(2);
		filtersValues.put("username", mApp._Username);
		filtersValues.put("filtertype", mActionBar.getSelectedNavigationIndex());
		filtersValues.put("filtercontent", filterContent);

		//修改过滤
		mApp._DBHelper.updateFilter(mApp._Username, mSelectedFilterId, filtersValues);

		//刷新过滤列表，对全局过滤组失效
		flushFilters(true);
	}
}
