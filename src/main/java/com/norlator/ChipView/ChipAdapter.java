package com.norlator.ChipView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.calvorix.realresults.AppAttrs;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * ChipView chip adapter.
 * 
 */
public abstract class ChipAdapter extends Observable
{

	// layout attributes
	private int chipSpacing;
	private int chipLineSpacing;
	private int chipPadding;
	private int sidePadding;
	private int cornerRadius;
	private int backgroundColor;
	private int selectedColor;
	private int backgroundResId;
	private int layoutId;
	private int textSize;
	
	private boolean drawBackground = true;
	private boolean selectable = false;
	private boolean closable = true;

	private Context context;

	private List<ChipItem> chips;

	private LayoutInflater inflater;
	private AttributeSet attributes;

	public ChipAdapter(Context context)
	{
		this(context, null);
	}

	public ChipAdapter(Context context, AttributeSet attrs)
	{
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.chips = new ArrayList<>();
		
		setAttributes(attrs);
	}
	
	/**
	 * Loads defaults from dimens and colors, then overrides them with styled attributes when
	 * attributes are set. Indices 0 to 7 are positions in AppAttrs.ChipViewStyleable.ChipView, so
	 * reordering that array changes which value lands where. Dimensions are truncated, so 12.7px
	 * becomes 12.
	 */
	private void loadAttributes()
	{
		
		chipSpacing = this.context.getResources().getDimensionPixelSize(R.dimen.chip_spacing);
		chipLineSpacing = this.context.getResources().getDimensionPixelSize(R.dimen.chip_line_spacing);
		chipPadding = this.context.getResources().getDimensionPixelSize(R.dimen.chip_padding);
		sidePadding = this.context.getResources().getDimensionPixelSize(R.dimen.chip_side_padding);
		cornerRadius = this.context.getResources().getDimensionPixelSize(R.dimen.chip_corner_radius);
		
		backgroundColor = getColor2(R.color.chip_background);
		selectedColor = getColor2(R.color.chip_background_selected);
		
		if(this.attributes != null) {
			TypedArray a = this.context.getTheme()
					.obtainStyledAttributes(this.attributes, AppAttrs.ChipViewStyleable.ChipView, 0, 0);
			
			try {
	    		chipSpacing = (int) a.getDimension(7, chipSpacing);
	    		chipLineSpacing = (int) a.getDimension(4, chipLineSpacing);
	    	
	    		chipPadding = (int) a.getDimension(5, chipPadding);
	    		sidePadding = (int) a.getDimension(6, sidePadding);
	    		
	    		cornerRadius = (int) a.getDimension(3, cornerRadius);
	    		
	    		backgroundColor = a.getColor(0, backgroundColor);
	    		selectedColor = a.getColor(2, selectedColor);
	    		// When attributes are present but lack this entry, backgroundResId is reset to 0.
	    		backgroundResId = a.getResourceId(1, 0);
	    	} finally {
		    	// The TypedArray is recycled even if reading throws.
		    	a.recycle();
	    	}
		}
	}
	

	/**
	 * Notifies the attached view that the underlying data has been changed
	 * and it should refresh itself.
	 */
	private void notifyChanged()
	{
		// Without setChanged, notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}
	

	
	/**
	 * This thing creates background for chip container.
	 *
	 * @return Drawable instance.
	 */
	private Drawable createBackground(int position)
	{
		Drawable background = null;
		int backgroundColor = this.backgroundColor;
		int selectedColor = this.selectedColor;
		if (getDrawableRes(position) != 0) {
			background = this.context.getResources().getDrawable(getDrawableRes(position));
		} 
		else if (this.backgroundResId != 0) 
		{
			background = context.getResources().getDrawable(backgroundResId);
		} 
		else 
		{
			if (getChipColor(position) != 0) {
				backgroundColor = getChipColor(position);
			}
			if (getSelectedColor(position) != 0) {
				selectedColor = getSelectedColor(position);
			}

			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.RECTANGLE);
			shape.setCornerRadius(this.cornerRadius);
			shape.setColor(backgroundColor);

			GradientDrawable shapePressed = new GradientDrawable();
			shapePressed.setShape(GradientDrawable.RECTANGLE);
			shapePressed.setCornerRadius(this.cornerRadius);
			shapePressed.setColor(selectedColor);

			// Pressed and focused both use the selected color. The wildcard state is added last
			// because the first matching state wins.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
			states.addState(new int[]{android.R.attr.state_focused}, shapePressed);
			states.addState(StateSet.WILD_CARD, shape);

			background = states;
		}
		return background;
	}
	

	public int getCount()
	{
		return this.chips.size();
	}

	public abstract int getLayoutId(int position);
	public abstract int getDrawableRes(int position);
	public abstract int getChipColor(int position);
	public abstract int getSelectedColor(int position);

	/**
	 * Get layout id of the chip.
	 *
	 * @return layout id.
	 */
	public int getLayoutId()
	{
		return layoutId;
	}

	/**
	 * Set layout id of the chip.
	 *
	 * @param layoutId new layout id.
	 */
	public void setLayoutId(int layoutId)
	{
		this.layoutId = layoutId;
	}

	/**
	 * Provides a view for an adapter view.
	 *
	 * @param position The position of the item within the adapter's data set of the item whose view we want.
	 * @param container The parent that this view will eventually be attached to
	 * @return A View corresponding to the data at the specified position.
	 */
	public View getView(ViewGroup container, int position)
	{
		View layout;
		View innerView;
		TextView textView;
		ImageView closeView;

		ChipItem chip = getChip(position);
		if(chip != null)
		{
			// A per-position layout wins over the adapter layout. When both are 0, a plain
			// horizontal LinearLayout with one TextView is built.
			int layoutId = 0;
			if (getLayoutId(position) != 0) {
				layoutId = getLayoutId(position);
			} else {
				layoutId = getLayoutId();
			}

			Drawable background = createBackground(position);

			if (layoutId == 0)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
															LinearLayout.LayoutParams.WRAP_CONTENT);
				// Right and bottom margins provide the horizontal and line spacing between chips;
				// left and top stay 0.
				params.setMargins(0, 0,
						this.chipSpacing,
						this.chipLineSpacing);

				layout = new LinearLayout(this.context);
				layout.setLayoutParams(params);
				((LinearLayout)layout).setOrientation(LinearLayout.HORIZONTAL);
				((LinearLayout)layout).setGravity(Gravity.CENTER_VERTICAL);
				layout.setPadding(this.sidePadding, this.chipPadding, this.sidePadding, this.chipPadding);

				textView = new TextView(this.context);
				textView.setId(android.R.id.text1); // cause we're using the most basic view with no id
				((LinearLayout)layout).addView(textView);
			}
			else
			{
				layout = this.inflater.inflate(layoutId, container, false);

				// The container must produce MarginLayoutParams for this cast. The layout's own
				// right and bottom margins are kept only when positive; 0 falls back to the
				// adapter spacing.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
				params.setMargins(params.leftMargin,
						params.topMargin,
						params.rightMargin > 0 ? params.rightMargin : this.chipSpacing,
						params.bottomMargin > 0 ? params.bottomMargin : this.chipLineSpacing);
			}

			if (layout != null)
			{
				textView = (TextView) layout.findViewById(android.R.id.text1);
				// When the layout has a content child, that child gets the background; otherwise
				// the whole chip does.
				innerView = layout.findViewById(android.R.id.content);
				closeView = (ImageView) layout.findViewById(android.R.id.closeButton);
				
				// With closable true, the close button is left as the layout defines it.
				if(!closable && closeView!=null)
				{
					closeView.setVisibility(View.GONE);
					closeView.setClickable(false);
				}
				
				if (textView != null)
				{
					textView.setText(chip.getText());
					textView.setGravity(Gravity.CENTER);
					// A textSize of 0 keeps the layout's own size; the value is in sp.
					if (textSize > 0)
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				}

				if (this.drawBackground)
				{
					// Change background for chip
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						if (innerView != null) {
							innerView.setBackgroundDrawable(background);
						} else {
							layout.setBackgroundDrawable(background);
						}
					} else {
						if (innerView != null)
							innerView.setBackground(background);
						else
							layout.setBackground(background);
					}
				}
				// Called last, so the subclass can override anything set above.
				bindView(layout, position);
			}
		}
		else
		{
			// Reached when position is at or past the chip count.
			layout = null;
		}

		return layout;
	}
	
	/**
	 * Sets attributeSet that will be used to style the view.
	 *
	 * @param attrs - AttributeSet used for styling, may be null.
	 */
	public void setAttributes(AttributeSet attrs)
	{
		this.attributes = attrs;
		// Reloads every attribute value, overwriting spacing, padding, radius and colors set
		// earlier through setters.
		loadAttributes();
	}

	/**
	 * Called with every created chip view so the subclass can fill it in.
	 */
	public abstract void bindView(View view, int position);

	/**
	 * Removes a chip from the list. The view that attached to adapter will be updated.
	 *
	 * @param chip to remove
	 */
	public void removeChip(ChipItem chip)
	{
		// Removes by equals and notifies observers even if nothing was removed.
		this.chips.remove(chip);
		notifyChanged();
	}

	/**
	 * Flag to enable/disable close button for chip.
	 * By default is set to true.
	 *
	 * @param closable - false hides the close button of the chips.
	 */
	public void setClosable(Boolean closable) {
		// Must not be null, because unboxing a null Boolean throws NullPointerException.
		this.closable = closable;
	}

	/**
	 * Sets a new list of chips to a ChipView. Triggers redrawing of a ChipView in order to reflect new content.
	 *
	 * @param chips implements {@link ChipItem} interface. Cannot be null.
	 */
	public void setChips(List<ChipItem> chips)
	{
		// The list is held by reference; later outside edits to it do not notify observers.
		this.chips = chips;
		notifyChanged();
	}

	/**
	 * Sets the selectable flag.
	 *
	 * @param selectable Flag to set a selection.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Get all chips
	 *
	 * @return List of chips.
	 */
	public List<ChipItem> getChips()
	{
		return chips;
	}

	/**
	 * Sets a flag to draw background for chip item or not.
	 * You can disable this for custom behaviour when every chip is differ from others.
	 * For example using {@link #getDrawableRes(int)} per chip item.
	 *
	 * @param drawBackground - true if draw default or provided background. False -  no effect.
	 */
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	/**
	 * Get horizontal spacing for chips.
	 *
	 * @return horizontal spacing.
	 */
	public int getChipSpacing()
	{
		return chipSpacing;
	}

	/**
	 * Set horizontal spacing for chips.
	 *
	 * @param chipSpacing horizontal spacing.
	 */
	public void setChipSpacing(int chipSpacing)
	{
		this.chipSpacing = chipSpacing;
	}

	/**
	 * Get vertical spacing for chips.
	 *
	 * @return vertical spacing.
	 */
	public int getChipLineSpacing()
	{
		return chipLineSpacing;
	}

	/**
	 * Set vertical spacing for chips.
	 *
	 * @param chipLineSpacing vertical spacing.
	 */
	public void setChipLineSpacing(int chipLineSpacing)
	{
		this.chipLineSpacing = chipLineSpacing;
	}

	/**
	 * Get chip vertical padding.
	 *
	 * @return vertical padding.
	 */
	public int getChipPadding()
	{
		return chipPadding;
	}

	/**
	 * Set chip vertical padding.
	 *
	 * @param chipPadding vertical padding.
	 */
	public void setChipPadding(int chipPadding)
	{
		this.chipPadding = chipPadding;
	}

	/**
	 * Returns the chip at the given index, or null when the index is past the end.
	 */
	public ChipItem getChip(int index)
	{
		// Indexes at or past the end return null.
		return index < this.getCount() ? this.chips.get(index) : null;
	}

	/**
	 * Get chip horizontal padding.
	 *
	 * @return horizontal padding.
	 */
	public int getSidePadding()
	{
		return sidePadding;
	}


	/**
	 * Set chip horizontal padding.
	 *
	 * @param sidePadding horizontal padding.
	 */
	public void setSidePadding(int sidePadding)
	{
		this.sidePadding = sidePadding;
	}

	/**
	 * Get corner radius for chip.
	 *
	 * @return corner radius;
	 */
	public int getCornerRadius()
	{
		return cornerRadius;
	}

	/**
	 * Set corner radius for chip.
	 *
	 * @param cornerRadius corner radius.
	 */
	public void setCornerRadius(int cornerRadius)
	{
		this.cornerRadius = cornerRadius;
	}

	/**
	 * Get default background color.
	 *
	 * @return background color.
	 */
	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	/**
	 * Set default background color.
	 *
	 * @param backgroundColor background color.
	 */
	public void setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Get selected background color.
	 *
	 * @return selected background color.
	 */
	public int getSelectedColor()
	{
		return selectedColor;
	}

	/**
	 * Set selected background color.
	 *
	 * @param selectedColor selected background color.
	 */
	public void setSelectedColor(int selectedColor)
	{
		this.selectedColor = selectedColor;
	}

	/**
	 * Get text size of text paragraph in the chips.
	 *
	 * @return text size.
	 */
	public int getTextSize()
	{
		return textSize;
	}

	/**
	 * Sets text size for text paragraph in the chips.
	 *
	 * @param textSize text size.
	 */
	public void setTextSize(int textSize)
	{
		this.textSize = textSize;
	}
	
	/**
	 * Sets background drawable res id.
	 *
	 * @param backgroundRes new background drawable id.
	 */
	public void setBackgroundResId(int backgroundRes)
	{
		this.backgroundResId = backgroundRes;
	}
	

	/**
	 * Get color by resource id.
	 *
	 * @param colorId color resource id to get.
	 * @return int color.
	 */
	protected int getColor2(int colorId)
	{
			return this.context.getResources().getColor(colorId);
	}
}
