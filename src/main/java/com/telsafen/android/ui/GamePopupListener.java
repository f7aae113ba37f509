package com.telsafen.android.ui;

/**
 * Интерфейс обработчика событий GamePopupInfo
 */
public interface GamePopupListener {

	/**
	 * Действие при выборе кнопки OK
	 */
	public void onGamePopupOkClosed();
}
