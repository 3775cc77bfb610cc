package com.dg.gtd.android.view;

/**
 * Interface of a paged indicator component.
 */
public interface IPagerControl {

	void setNumPages(int num);
	int getNumPages();
	/**
	 * setPosition takes an int named percentage, while setCurrentPage takes a page index.
	 */
	void setPosition(int percentage);
	void setCurrentPage(int page);
	int getWidth();
}
