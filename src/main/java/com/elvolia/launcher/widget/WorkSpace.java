/*
 * Builds the home screen from AppInfo and FolderInfo items: each item gets a widget chosen by its
 * type, wrapped in a Cell. place puts the cell at its stored page and slot, or hands it to append
 * when that slot is invalid or taken. The cells list holds the positions used for layout, drawing,
 * hit tests and saveLayout, and pageCount follows the highest home screen. All touches are taken
 * here: a drag moves offset through setOffset, which applies the page effect; a release snaps with
 * an animator; a tap opens a folder overlay or clicks a widget; a long press turns on edit mode.
 * init must run before the first layout, since cols and dockCols divide the view's width.
 */
package com.elvolia.launcher.widget;

import static com.elvolia.launcher.DisplaySettingsActivity.*;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvolia.launcher.AppConfig;
import com.elvolia.launcher.DisplaySettingsActivity;
import com.elvolia.launcher.PrefUtils;
import com.elvolia.launcher.WeatherDetailActivity;
import com.elvolia.launcher.data.AppDataManager;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.AppManager;
import com.elvolia.launcher.data.CityLocator;
import com.elvolia.launcher.data.FolderInfo;
import com.elvolia.launcher.data.NotificationCounter;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.data.UpdateManager;
import com.elvolia.launcher.iphonex.R;

import java.util.ArrayList;

/**
 * The home screen: pages of rows x columns of items above a dock row. Each item is a Cell view
 * placed at its page and cell; pages move with the stored effect.
 */
public class WorkSpace extends ViewGroup {
	/**
	 * rows and cols size each page's grid and dockCols the dock row; top is the status bar height
	 * kept free; page is the index the pages snap to; pageCount starts at 1.
	 */
	private int rows, cols, dockCols, top, pageCount = 1, page;
	/**
	 * offset is how many pixels of the page strip lie left of the screen; startOffset is its value
	 * when the current touch went down.
	 */
	private float offset, downX, downY, startOffset;
	/**
	 * moved means the current touch has passed the slop; longPressed means the long-press runnable
	 * fired during it, so its lift is not a tap; firstLoad lets append fill the dock.
	 */
	private boolean editMode, firstLoad, moved, longPressed;
	/**
	 * Every placed home and dock cell, in the same order as the first child views; folderCells
	 * holds the cells of an open folder overlay.
	 */
	private final ArrayList<Cell> cells = new ArrayList<Cell>();
	private final ArrayList<Cell> folderCells = new ArrayList<Cell>();
	/**
	 * Packages sent to the dock on the first load; an entry is null when nothing resolves for it.
	 */
	private final ArrayList<String> dockPackages = new ArrayList<String>();
	private TextView folderBack;
	private VelocityTracker tracker;
	private ValueAnimator animator;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Runs when a touch stays within the slop for the long-press timeout.
	 */
	private final Runnable longPress = new Runnable() {
		public void run() {
			longPressed = true;
			editMode = true;
			refresh();
		}
	};

	/**
	 * One home, dock or overlay item. Its widget draws the icon, folder and apps are set only for
	 * folder cells, and screen, x, y and dock give its slot.
	 */
	private class Cell extends View {
		BaseWidget w;
		FolderInfo folder;
		ArrayList<BaseWidget> apps;
		int screen, x, y;
		boolean dock;
		final Rect rect = new Rect();

		Cell(BaseWidget w) {
			super(WorkSpace.this.getContext());
			this.w = w;
			setContentDescription(w.item.title);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			rect.set(0, 0, getWidth(), getHeight());
			w.drawIcon(canvas, rect, dock);
			// In edit mode, cells that are not folders and hold a plain app get a delete mark: a
			// circle at the icon's top-left corner, with radius a seventh of the icon width,
			// crossed by an X whose lines run half the radius out from the centre. An icon 140 px
			// wide gives r = 20 and a stroke of 5.
			if (editMode && folder == null && w.item.type == AppInfo.TYPE_APP) {
				float r = w.iconRect.width() / 7f, cx = w.iconRect.left + r, cy = w.iconRect.top + r;
				paint.setColor(0xDD555555);
				canvas.drawCircle(cx, cy, r, paint);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(r / 4);
				canvas.drawLine(cx - r / 2, cy - r / 2, cx + r / 2, cy + r / 2, paint);
				canvas.drawLine(cx - r / 2, cy + r / 2, cx + r / 2, cy - r / 2, paint);
			}
		}
	}

	public WorkSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void init() {
		Context c = getContext();
		rows = PrefUtils.getInt(c, DisplaySettingsActivity.KEY_PAGE_APP_ROW, AppConfig.DEFAULT_PAGE_APP_ROW);
		cols = PrefUtils.getInt(c, DisplaySettingsActivity.KEY_PAGE_APP_COLUMN, AppConfig.DEFAULT_PAGE_APP_COLUMN);
		dockCols = PrefUtils.getInt(c, DisplaySettingsActivity.KEY_DOCK_APP_COLUMN, AppConfig.DEFAULT_DOCK_APP_COLUMN);
		AppManager.setEffectType(PrefUtils.getInt(c, DisplaySettingsActivity.KEY_EFFECT_TYPE, DisplaySettingsActivity.EFFECT_DEFAULT));
	}

	/**
	 * Market tiles are also added to WidgetRefresher's shared list so that refresh can reach them;
	 * destroy takes them out again. Every widget gets this view as its controller.
	 */
	private BaseWidget widget(AppInfo info) {
		Context c = getContext();
		BaseWidget w;
		if (info.type == AppInfo.TYPE_THEME) {
			w = new ThemeWidget(c, info);
		} else if (info.type == AppInfo.TYPE_SETTING) {
			w = new SettingWidget(c, info);
		} else if (info.type == AppInfo.TYPE_MARKET) {
			w = new MarketWidget(c, info);
			WidgetRefresher.widgets.add((MarketWidget) w);
		} else if (info.type == AppInfo.TYPE_PLAYSTORE) {
			w = new PlayStoreWidget(c, info);
		} else if (info.type == AppInfo.TYPE_WEATHER) {
			// The weather tile opens the weather detail screen when clicked, except in edit mode.
			w = new BaseWidget(c, info) {
				@Override
				public void onClick(int x, int y) {
					if (!controller.isEditMode()) {
						hostContext.startActivity(new Intent(hostContext, WeatherDetailActivity.class));
						controller.onWidgetClicked(this);
					}
				}
			};
			w.setIcon(ThemeManager.getInstance().getThemeBitmap(R.drawable.app_weather));
		} else {
			w = new BaseWidget(c, info);
		}
		w.controller = this;
		return w;
	}

	private Cell folderCell(FolderInfo f) {
		// The folder cell's own widget carries only the folder title; folderIcon draws its icon.
		AppInfo info = new AppInfo();
		info.title = f.title;
		Cell c = new Cell(widget(info));
		c.folder = f;
		c.apps = new ArrayList<BaseWidget>();
		for (AppInfo a : f.apps) {
			c.apps.add(widget(a));
		}
		folderIcon(c);
		return c;
	}

	/** The folder's icon: a light rounded square holding up to nine of its apps' icons. */
	private void folderIcon(Cell c) {
		// s is the icon size, m the margin and t each tile of a 3x3 grid. s = 120 gives m = 10 and
		// t = (120 - 40) / 3 = 26, so three tiles and four margins fill 118 px. max(1) keeps
		// createBitmap from getting a size of zero.
		int s = Math.max(1, c.w.iconWidth), m = s / 12, t = (s - 4 * m) / 3;
		Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		paint.setColor(0x88FFFFFF);
		canvas.drawRoundRect(new RectF(0, 0, s, s), s / 5f, s / 5f, paint);
		for (int i = 0; i < c.apps.size() && i < 9; i++) {
			Bitmap icon = c.apps.get(i).iconBitmap;
			// Row-major: i = 4 is the middle tile at (m + t + m, m + t + m).
			int l = m + i % 3 * (t + m), tp = m + i / 3 * (t + m);
			if (icon != null) {
				canvas.drawBitmap(icon, null, new Rect(l, tp, l + t, tp + t), paint);
			}
		}
		c.w.setIcon(b);
		c.invalidate();
	}

	private Cell at(int screen, int x, int y, boolean dock) {
		for (Cell c : cells) {
			// Dock slots match on x alone; home slots also need the same screen and y.
			if (c.dock == dock && c.x == x && (dock || c.screen == screen && c.y == y)) {
				return c;
			}
		}
		return null;
	}

	private void put(Cell c, int screen, int x, int y, boolean dock) {
		c.screen = screen;
		c.x = x;
		c.y = y;
		c.dock = dock;
		// Inserted right after the other cells so that an open folder overlay, added later, stays
		// drawn above them.
		addView(c, cells.size());
		cells.add(c);
		// Dock cells never add pages; a home cell on screen 2 makes at least three pages.
		if (!dock && screen >= pageCount) {
			pageCount = screen + 1;
		}
	}

	private void place(Cell c, int screen, int x, int y, boolean dock) {
		// A negative screen, a negative cell such as the -1 of an unplaced item, a cell outside
		// the grid, or a taken slot sends the cell to the first free slot instead.
		if (screen < 0 && !dock || x < 0 || y < 0 || (dock ? x >= dockCols : x >= cols || y >= rows)
				|| at(screen, x, y, dock) != null) {
			append(c);
		} else {
			put(c, screen, x, y, dock);
		}
	}

	/** Into the first free cell; on the first load the default phone, SMS, browser and camera apps go to the dock. */
	private void append(Cell c) {
		// Applies only to plain app cells whose package is in dockPackages, and only while the
		// dock row still has a free slot.
		if (firstLoad && c.w.item.type == AppInfo.TYPE_APP && c.folder == null && dockPackages.contains(c.w.item.packageName)) {
			for (int x = 0; x < dockCols; x++) {
				if (at(0, x, 0, true) == null) {
					put(c, 0, x, 0, true);
					return;
				}
			}
		}
		// The screen count has no upper bound, so when every existing page is full the search goes
		// on into a new screen.
		for (int s = 0;; s++) {
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					if (at(s, x, y, false) == null) {
						put(c, s, x, y, false);
						return;
					}
				}
			}
		}
	}

	public void addApp(AppInfo info) {
		place(new Cell(widget(info)), info.screen, info.cellX, info.cellY, info.isDock);
	}

	public void addFolder(FolderInfo info) {
		place(folderCell(info), info.screen, info.cellX, info.cellY, false);
	}

	public void appendApp(AppInfo info) {
		// When the new app is the package saved for the promoted tile, each market tile updates
		// from it; the app still gets its own cell.
		if (info.packageName != null && info.packageName.equals(AppInfo.getSavedPackage(getContext()))) {
			for (Cell c : cells) {
				if (c.w instanceof MarketWidget) {
					((MarketWidget) c.w).updateFromData(info);
				}
			}
		}
		append(new Cell(widget(info)));
	}

	public void appendFolder(FolderInfo info) {
		append(folderCell(info));
	}

	public void removeApp(String pkg) {
		// Closed first so the overlay cannot go on showing widgets that are about to be removed.
		closeFolder();
		// Walks backwards so each removal does not shift the cells still to visit. A folder drops
		// that package's entries from both its widget list and its stored FolderInfo, and is
		// removed once empty; any other cell goes only if it is a plain app of that package.
		for (int i = cells.size() - 1; i >= 0; i--) {
			Cell c = cells.get(i);
			if (c.folder != null) {
				for (int j = c.apps.size() - 1; j >= 0; j--) {
					if (pkg.equals(c.apps.get(j).item.packageName)) {
						c.folder.apps.remove(c.apps.remove(j).item);
					}
				}
				if (c.apps.isEmpty()) {
					removeView(cells.remove(i));
				} else {
					folderIcon(c);
				}
			} else if (c.w.item.type == AppInfo.TYPE_APP && pkg.equals(c.w.item.packageName)) {
				removeView(cells.remove(i));
			}
		}
		if (pkg.equals(AppInfo.getSavedPackage(getContext()))) {
			for (Cell c : cells) {
				if (c.w instanceof MarketWidget) {
					((MarketWidget) c.w).reloadIcon();
				}
			}
		}
		// The page count is rebuilt from the remaining home cells; if the shown page no longer
		// exists, the view snaps to the new last page.
		pageCount = 1;
		for (Cell c : cells) {
			if (!c.dock) {
				pageCount = Math.max(pageCount, c.screen + 1);
			}
		}
		if (page >= pageCount) {
			snapTo(pageCount - 1);
		}
		invalidate();
	}

	/**
	 * Copies each cell's slot back into its folder or app item and hands them all to the data
	 * manager in cell order; folders get no dock flag.
	 */
	public void saveLayout() {
		ArrayList<Object> items = new ArrayList<Object>();
		for (Cell c : cells) {
			if (c.folder != null) {
				c.folder.screen = c.screen;
				c.folder.cellX = c.x;
				c.folder.cellY = c.y;
				items.add(c.folder);
			} else {
				AppInfo i = c.w.item;
				i.screen = c.screen;
				i.cellX = c.x;
				i.cellY = c.y;
				i.isDock = c.dock;
				items.add(i);
			}
		}
		AppDataManager.getInstance().saveLayout(getContext(), items);
	}

	private String resolve(Intent intent) {
		ResolveInfo ri = getContext().getPackageManager().resolveActivity(intent, 0);
		// The package of the activity that would handle the intent, or null when none does.
		return ri == null ? null : ri.activityInfo.packageName;
	}

	public void prepareFirstLoad() {
		firstLoad = true;
		// The default apps for dialing, SMS, web links and photo capture. This must run before the
		// items are added, so that append can put them in the dock.
		dockPackages.add(resolve(new Intent(Intent.ACTION_DIAL)));
		dockPackages.add(Telephony.Sms.getDefaultSmsPackage(getContext()));
		dockPackages.add(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"))));
		dockPackages.add(resolve(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)));
	}

	public void finishLoading() {
		// Turns off first-load docking before the layout chosen during loading is saved.
		firstLoad = false;
		saveLayout();
		updateWeather();
		// the promoted-app tile exists now: let it check for its app
		WidgetRefresher.refresh();
	}

	private void badge(String pkg, int count) {
		if (pkg != null) {
			// Stores the count for the package and redraws; nothing happens when no package
			// resolves.
			NotificationCounter.getInstance().refreshCount(count, pkg);
			refresh();
		}
	}

	public void setPhoneCallCount(int count) {
		badge(resolve(new Intent(Intent.ACTION_DIAL)), count);
	}

	public void setMessageCount(int count) {
		badge(Telephony.Sms.getDefaultSmsPackage(getContext()), count);
	}

	public void setNotificationCount(int count, String pkg) {
		refresh();
	}

	public void refreshNotifications() {
		refresh();
	}

	/** The weather tile shows the saved city and, once loaded, its temperature; with no saved city, its plain title. */
	private void updateWeather() {
		CityLocator.City city = CityLocator.getInstance().getSavedCity(getContext());
		// The saved city's name, followed by its temperature once a loaded entry for that city has
		// one, for example a name followed by 21°.
		String title = city.city == null ? getContext().getString(R.string.tile_weather) : city.city;
		for (UpdateManager.WeatherInfo info : UpdateManager.getInstance().getCities()) {
			if (info.city.equals(city.city) && info.temp != null) {
				title = city.city + " " + info.temp + "\u00b0";
			}
		}
		for (Cell c : cells) {
			if (c.w.item.type == AppInfo.TYPE_WEATHER) {
				c.w.setTitle(title);
			}
		}
		refresh();
	}

	public void onCityDataLoaded() {
		updateWeather();
	}

	public void onCityChanged() {
		updateWeather();
	}

	public void setStatusBarHeight(int height) {
		top = height;
		requestLayout();
	}

	public void handleBack() {
		if (folderBack != null) {
			closeFolder();
		} else if (editMode) {
			editMode = false;
			refresh();
		} else {
			snapTo(0);
		}
	}

	public void pause() {
		removeCallbacks(longPress);
		if (animator != null) {
			animator.end();
		}
	}

	public void resume() {
		// Returns to the current page's offset, which also reapplies the page effect.
		setOffset(page * getWidth());
		updateWeather();
	}

	public void refresh() {
		for (Cell c : cells) {
			c.setContentDescription(c.w.item.title);
			c.invalidate();
		}
		for (Cell c : folderCells) {
			c.invalidate();
		}
		invalidate();
	}

	public void destroy() {
		removeCallbacks(longPress);
		for (Cell c : cells) {
			// Takes this screen's market tiles out of the refresher's shared list.
			WidgetRefresher.widgets.remove(c.w);
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void onWidgetClicked(BaseWidget widget) {
		refresh();
	}

	private void openFolder(Cell f) {
		// ch is the home grid's row height. The title's top padding puts it half a row above the
		// centred block of app rows: with height 2000, 4 columns, 6 apps and ch 320, there are 2
		// rows and a 640 px block, so the padding is (2000 - 640) / 2 - 160 = 520.
		int ch = (getHeight() - top) / (rows + 1), n = f.apps.size();
		folderBack = new TextView(getContext());
		folderBack.setBackgroundColor(0xC0000000);
		folderBack.setTextColor(Color.WHITE);
		folderBack.setTextSize(20);
		folderBack.setGravity(Gravity.CENTER_HORIZONTAL);
		folderBack.setText(f.folder.title);
		folderBack.setPadding(0, Math.max(0, (getHeight() - (n + cols - 1) / cols * ch) / 2 - ch / 2), 0, 0);
		addView(folderBack);
		// The folder's existing widgets are wrapped in new cells, which onLayout places under the
		// title.
		for (BaseWidget w : f.apps) {
			Cell c = new Cell(w);
			folderCells.add(c);
			addView(c);
		}
	}

	private void closeFolder() {
		if (folderBack != null) {
			removeView(folderBack);
			folderBack = null;
			for (Cell c : folderCells) {
				removeView(c);
			}
			folderCells.clear();
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Takes the whole size offered; children are measured one by one in onLayout.
		setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
	}

	private static void lay(View v, int l, int t, int w, int h) {
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		v.layout(l, t, l + w, t + h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The height below the status bar is split into rows + 1 rows, the last one for the dock:
		// 1920 px with top 80 and 5 rows gives ch = 306. cw splits the width by cols and dw by
		// dockCols.
		int width = r - l, height = b - t, cw = width / cols, ch = (height - top) / (rows + 1), dw = width / dockCols;
		for (Cell c : cells) {
			if (c.dock) {
				lay(c, c.x * dw, top + rows * ch, dw, ch);
			} else {
				// Home cells are laid out on one wide strip, page after page; setOffset's
				// translation brings the right page onto the screen.
				lay(c, c.screen * width + c.x * cw, top + c.y * ch, cw, ch);
			}
		}
		if (folderBack != null) {
			// Folder rows are centred vertically, matching the title padding set in openFolder.
			int n = folderCells.size(), ft = (height - (n + cols - 1) / cols * ch) / 2;
			lay(folderBack, 0, 0, width, height);
			for (int i = 0; i < n; i++) {
				lay(folderCells.get(i), i % cols * cw, ft + i / cols * ch, cw, ch);
			}
		}
		// During a drag or a running snap the current offset is kept; otherwise it is set to the
		// page at the current width.
		setOffset(moved || animator != null && animator.isRunning() ? offset : page * width);
	}

	/**
	 * Moves the pages so that offset pixels of the strip of pages lie left of the screen. The pages on the screen
	 * move with the stored effect: each cell is turned, scaled or faded about its page's centre or edge.
	 */
	private void setOffset(float o) {
		offset = o;
		int width = getWidth(), height = getHeight();
		for (Cell c : cells) {
			if (c.dock) {
				continue;
			}
			// where the cell's page stands: 0 on the screen, -1 a page to the left, 1 a page to the right
			float p = width > 0 ? (c.screen * width - o) / width : 0, a = Math.abs(p);
			// Only pages partly on screen get the effect; a page a full width or more away is just
			// translated.
			int e = a < 1 ? AppManager.getEffectType() : EFFECT_DEFAULT;
			boolean flip = e == EFFECT_FLIP || e == EFFECT_FLIPX;
			// With these effects the page is translated back onto the screen and changes only by
			// turning, fading or squeezing; with the others it slides with the offset.
			boolean stays = flip || e == EFFECT_FADE || e == EFFECT_BULLDOZE || e == EFFECT_CARDSTACK && p < 0;
			// The pivot is set in page coordinates. Cube turns about the page's edge that faces
			// the screen, bulldoze squeezes towards the page's outer edge, and the others use the
			// centre. The next line turns it into cell coordinates: a cell 270 px into its page
			// with pivot 540 gets 270.
			float pivotX = e == EFFECT_CUBE ? (p < 0 ? width : 0) : e == EFFECT_BULLDOZE ? (p < 0 ? 0 : width) : width / 2f;
			c.setPivotX(pivotX - (c.getLeft() - c.screen * width));
			c.setPivotY((e == EFFECT_ZROTATE ? height : height / 2f) - c.getTop());
			// Sliding cells shift by -o; staying cells shift by -screen*width, which puts their
			// page at the screen's left edge.
			c.setTranslationX(stays ? -c.screen * width : -o);
			// Angles and scale follow p: half way to the next page (p = 0.5) cube turns 45
			// degrees, and scale and wild shrink the cell to 0.75.
			c.setRotation(e == EFFECT_ZROTATE ? 20 * p : e == EFFECT_WILD ? 45 * p : 0);
			c.setRotationY(e == EFFECT_CUBE ? 90 * p : e == EFFECT_FLIP ? 180 * p : 0);
			c.setRotationX(e == EFFECT_FLIPX ? 180 * p : 0);
			float scale = e == EFFECT_SCALE || e == EFFECT_WILD ? 1 - a / 2 : 1;
			c.setScaleX(e == EFFECT_BULLDOZE ? 1 - a : scale);
			c.setScaleY(scale);
			// a flipped page shows its back past half way: hidden
			c.setAlpha(e == EFFECT_FADE || e == EFFECT_CARDSTACK && p < 0 ? 1 - a : flip && a >= 0.5f ? 0 : 1);
		}
		invalidate();
	}

	private void snapTo(int p) {
		// Clamped to existing pages; the animation runs from wherever the offset is now, so a snap
		// can start in the middle of a drag or of another snap.
		page = Math.max(0, Math.min(p, pageCount - 1));
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(offset, page * getWidth());
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				setOffset((Float) a.getAnimatedValue());
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), ch = (getHeight() - top) / (rows + 1);
		// The page dots sit 8 dp above the dock panel, 12 dp apart and centred: with 3 pages they
		// are at -12, 0 and +12 dp from the middle.
		float d = getResources().getDisplayMetrics().density, y = top + rows * ch - 8 * d;
		paint.setColor(0x33FFFFFF);
		canvas.drawRoundRect(new RectF(4 * d, top + rows * ch, width - 4 * d, getHeight() - 4 * d), 16 * d, 16 * d, paint);
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i == page ? Color.WHITE : 0x80FFFFFF);
			canvas.drawCircle(width / 2f + (i - (pageCount - 1) / 2f) * 12 * d, y, 3 * d, paint);
		}
	}

	private Cell hit(ArrayList<Cell> list, float x, float y) {
		Rect r = new Rect();
		for (Cell c : list) {
			c.getHitRect(r);
			// Home cells count only on the shown page, while dock cells and overlay cells always
			// count; getHitRect includes the translation set by setOffset, so the rect is where
			// the cell is seen.
			if ((c.dock || c.screen == page || list == folderCells) && r.contains((int) x, (int) y)) {
				return c;
			}
		}
		return null;
	}

	private void tap(float x, float y) {
		// With a folder open, a tap on one of its apps clicks that app and a tap anywhere else
		// closes the folder.
		if (folderBack != null) {
			Cell c = hit(folderCells, x, y);
			if (c != null) {
				c.w.onClick((int) x, (int) y);
			} else {
				closeFolder();
			}
			return;
		}
		Cell c = hit(cells, x, y);
		if (c != null && c.folder != null) {
			openFolder(c);
		} else if (c != null) {
			c.w.onClick((int) x, (int) y);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch is taken from the cells; widgets get clicks only through tap.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(ev);
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = longPressed = false;
			if (animator != null) {
				animator.cancel();
			}
			startOffset = offset;
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// The slop is measured in both directions, so a vertical drag also cancels the long
			// press, though only x moves the pages.
			if (!moved && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				moved = true;
				removeCallbacks(longPress);
			}
			if (moved && folderBack == null) {
				// The pages follow the finger from where the offset stood at touch down; an open
				// folder keeps them still.
				setOffset(startOffset - (x - downX));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (moved) {
				tracker.computeCurrentVelocity(1000);
				float v = tracker.getXVelocity();
				// The page nearest the offset: 1700 with width 1080 rounds to 2. A fling faster
				// than 500 dp/s instead moves one page from the current one, forward when the
				// velocity points left.
				int p = Math.round(offset / Math.max(1, getWidth()));
				if (folderBack == null && Math.abs(v) > 500 * getResources().getDisplayMetrics().density) {
					p = page + (v < 0 ? 1 : -1);
				}
				moved = false;
				snapTo(p);
			} else if (!longPressed && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				tap(x, y);
			}
			tracker.recycle();
			tracker = null;
			break;
		}
		return true;
	}
}
