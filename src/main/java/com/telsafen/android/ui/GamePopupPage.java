package com.telsafen.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Базовый класс страницы GamePopupInfo
 */
public abstract class GamePopupPage {
	private final Context mContext;
	private final int mTitleId;
	private final int mViewId;
	/**
	 * Stays null until getView. The helpers below dereference it, so they may be called only after
	 * getView.
	 */
	protected View mView = null;
	
	public GamePopupPage(Context context, int viewId, int titleId) {
		mContext = context;
		mTitleId = titleId;
		mViewId = viewId;		
	}

	/**
	 * Возвращает контекст приложения 
	 * @return контекст приложения
	 */
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Возвращает строку с заголовком страницы
	 * @return строка с заголовком страницы
	 */
	public String getTitle() {
		return mContext.getString(mTitleId);
	}

	/**
	 * Возвращает интерфейс страницы
	 * @return интерфейс страницы
	 */
	public View getView() {
		// Inflated on first request and filled once by setViewData. Later calls return the same
		// view, so edits are kept between calls.
		if (mView == null) {
			mView = LayoutInflater.from(mContext).inflate(mViewId, null);
			if (mView != null)
				setViewData();
		}

		return mView;
	}
	
	/**
	 * Помещает данные в элементы интерфейса
	 */	
	protected abstract void setViewData();
	
	/**
	 * Помещает измененные данные в настройки игры
	 */	
	public abstract void saveViewData();

	/**
	 * Возвращает признак отсутствия на странице каких-либо настроек игры.
	 *  Если возвращено true, страница не будет показана.
	 *  По умолчанию возвращает false.
	 *  При необходимости, метод должен быть переопределен в наследнике класса.
	 * @return признак отсутствия на странице каких-либо настроек игры
	 */
	public boolean isSkipPage() {
		return false;
	}
	
	/**
	 * Помещает в текстовый элемент *(EditText или TextView) строку с текстом
	 * @param editorId - идентификатор текстового элемента
	 * @param text - строка с текстом
	 */
	protected void setEditText(int editorId, String text) {
		// An unknown id is ignored, and null text is shown as an empty string.
		TextView view = (TextView)mView.findViewById(editorId);
		if (view != null)
			view.setText((text == null) ? "" : text);
	}

	/**
	 * Возвращает текст из текстового элемента *(EditText или TextView)
	 * @param editorId - иднетификатор текстового элемента
	 * @return строка с текстом
	 */
	protected String getEditText(int editorId) {
		TextView view = (TextView)mView.findViewById(editorId);
		// The text is trimmed. An unknown id gives an empty string.
		return (view != null) ? view.getText().toString().trim() : "";
	}
	
	/**
	 * Определяет номер текста-значения для Spinner
	 * @param spinnerId - идентификатор Spinner
	 * @param position - номер текста-значения
	 */
	protected void setSpinnerSelection(int spinnerId, int position) {
		Spinner spinner = (Spinner)mView.findViewById(spinnerId);
		if (spinner != null)
			spinner.setSelection(position);		
	}

	/**
	 * Возвращает номер текста-значения для Spinner
	 * @param spinnerId - идентификатор Spinner
	 * @return номер текста-значения для Spinner
	 */
	protected int getSpinnerSelection(int spinnerId) {
		Spinner spinner = (Spinner)mView.findViewById(spinnerId);
		// An unknown id gives position 0.
		return (spinner != null) ? spinner.getSelectedItemPosition() : 0;
	}
	
	/**
	 * Устанавливает признак флажка
	 * @param checkboxId - идентификатор флажка
	 * @param checked - признак флажка
	 */
	protected void setChecked(int checkboxId, boolean checked) {
		CheckBox checkbox = (CheckBox)mView.findViewById(checkboxId);
		if (checkbox != null)
			checkbox.setChecked(checked);	
	}

	/**
	 * Возвращает признак флажка
	 * @param checkboxId - идентификатор флажка
	 * @return признак флажка
	 */
	protected boolean isChecked(int checkboxId) {
		CheckBox checkbox = (CheckBox)mView.findViewById(checkboxId);
		// An unknown id gives false.
		return (checkbox != null) ? checkbox.isChecked() : false;
	}
}
