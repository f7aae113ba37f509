package com.telsafen.android.ui;

/**
 * The meaning of each command id is defined by the implementation.
 */
public interface CommandListener {

	/**
	 * Обработка команды 
	 * @param id - идентификатор команды
	 */
	public void doCommand(int id);
}
