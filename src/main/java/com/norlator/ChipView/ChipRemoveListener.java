package com.norlator.ChipView;

/**
 * This is an optional callback which will notify you about chip close button click.
 *
 */
public interface ChipRemoveListener
{
	/**
	 * Will fire on chip close button click with the chip being removed.
	 *
	 * @param removedChip A chip that has been removed.
	 */
	void onChipRemoved(ChipItem removedChip);
}
