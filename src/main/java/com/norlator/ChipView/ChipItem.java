package com.norlator.ChipView;

/**
 * Interface for arbitrary data (items) represented as a chip.
 * 
 * The {@link ChipAdapter#setChips(java.util.List)} method takes a list of {@link ChipItem} instances
 * as an argument.
 */
public interface ChipItem
{
	/**
	 * Returns a text that will be shown as a name for the chip.
	 *
	 * @return text to show in the chip view.
	 */
	String getText();
}
