/*
 * Base class for the dialog fragments a worker shows on a page. In onAttach it rebuilds the task
 * id and page from its argument bundle, and in onCreateView it inflates a shared frame with a
 * label and three buttons. Subclasses add their content through inflateContent and react through
 * onButtonClick and onResult. Data travels as a TypedPreferences under the key data: saved state
 * is read first, then the arguments, the result goes to setData, and it is written back on save.
 * While the view exists the fragment is attached to the page's state and, through
 * restoreTaskResult, listens on WorkerRegistry; onDestroyView undoes both.
 */
package it.medieval.castle.gui.worker;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.ThumbItemHolder;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseFragment extends Fragment implements LayoutTransition.TransitionListener, View.OnClickListener, ResultListener {
	
	/**
	 * taskId and page are set in onAttach; data holds the last non-null value given to setData.
	 */
	private final AtomicReference taskId = new AtomicReference();
	private final AtomicReference page   = new AtomicReference();
	private final AtomicReference data   = new AtomicReference();
	
	private InputMethodManager inputMethod;
	private ThumbItemHolder    binding;
	private boolean            showKeyboardOnResume;
	private LayoutTransition   layoutTransition;
	
	/**
	 * Returns null unless both taskId and page are given. Otherwise it stores the task id, the
	 * page uuid and the page's workspace uuid as strings, which onAttach reads back to find the
	 * page again, plus data when it is present.
	 */
	protected static final Bundle createArguments(UUID taskId, Page page, TypedPreferences data) {
		Workspace workspace = null;
		
		if ((taskId != null) && (page != null)) {
			workspace = page.getWorkspace();
		} else {
			return null;
		}
		
		Bundle result = new Bundle();
		result.putString("wid",        taskId.toString());
		result.putString("page",       page.getUuidString());
		result.putString("workspace",  workspace.getUuidString());
		if (data != null) {
			result.putSerializable("data", data);
		}
		
		return result;
	}
	
	public final UUID getTaskId() {
		return (UUID)taskId.get();
	}
	
	public final Page getPage() {
		return ((Page)page.get());
	}
	
	/**
	 * Needs binding, so it is valid only after onCreateView has run.
	 */
	protected final void setMessageRes(int message) {
		binding.label.setText(message);
	}
	
	@Override
	public void onResult(TypedPreferences value) {
		
	}
	
	protected void setData(TypedPreferences value, boolean fromUi) {
		// A null value is ignored, so the stored data, and what onSaveInstanceState writes, keep
		// their last value.
		if (value != null) {
			this.data.set(value);
		}
	}
	
	protected void onButtonClick(DialogButton clicked) {
		
	}
	
	/**
	 * Subclasses add their views to parent (the container) and wires (the frame). They return a
	 * maximum width for the container, or null.
	 */
	public abstract Float inflateContent(LayoutInflater inflater, ViewGroup parent, ViewGroup wires, Bundle savedInstanceState);
	
	/**
	 * Positive maps to the first button, neutral to the second and negative to the third; null or
	 * any other value gives null.
	 */
	private final Button getButton(DialogButton button) {
		Button result = null;
		
		if (button != null) {
			switch (button) {
				case BTN_NEGATIVE: {
					result = binding.thirdButton;
					break;
				}
				case BTN_POSITIVE: {
					result = binding.firstButton;
					break;
				}
				case BTN_NEUTRAL: {
					result = binding.secondButton;
					break;
				}
			}
		}
		
		return result;
	}
	
	protected final void setButtonText(DialogButton button, int text) {
		// Setting a label also makes the button visible; a button that getButton cannot map is
		// ignored.
		Button wButton = getButton(button);
		if (wButton != null) {
			wButton.setText(text);
			wButton.setVisibility(View.VISIBLE);
		}
	}
	
	protected final void setButtonEnabled(DialogButton button, boolean enabled) {
		Button wButton = getButton(button);
		if (wButton != null) {
			wButton.setEnabled(enabled);
		}
	}
	
	protected final void setMessage(CharSequence text) {
		binding.label.setText(text);
	}
	
	protected final void setAnimateLayout(boolean animate) {
		// Works only on API 16 and later. The transition is built once and animates CHANGING for
		// 100 ms. endTransition switches it off after it ends on the container, so each call with
		// true animates one layout change.
		if (Build.VERSION.SDK_INT >= 16) {
			if (layoutTransition == null) {
				layoutTransition = new LayoutTransition();
				layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
				layoutTransition.addTransitionListener(this);
				layoutTransition.setDuration(100L);
			}
			
			if (binding != null) {
				binding.container.setLayoutTransition((animate ? layoutTransition : null));
			}
		}
	}
	
	/**
	 * Returns true and disables all three buttons when the page's state reports the action as
	 * active; a missing page gives false.
	 */
	protected final boolean checkPageAction(String action) {
		boolean result = false;
		
		Page page = getPage();
		if ((page != null) && (page.getState().isTaskActive(action))) {
			disableButtons();
			result = true;
		}
		return result;
	}
	
	protected final void showProgress(int resId) {
		binding.thumb.setThumbResource(resId);
	}
	
	public boolean isRunning() {
		return true;
	}
	
	@Override
	public final void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
	}
	
	@Override
	public final void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
		// Only the end of this fragment's own transition on the container turns animation off;
		// transitions on other views are ignored.
		if ((transition == layoutTransition) && (view == binding.container)) {
			setAnimateLayout(false);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The activity is cast to A_Ambient. A missing or malformed wid leaves taskId null instead
		// of failing the attach.
		inputMethod = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Bundle argsBundle = getArguments();
		if (argsBundle != null) {
			try {
				taskId.set(UUID.fromString(argsBundle.getString("wid")));
			} catch (Throwable discard) {
			}
			
			Workspace workspace = ((A_Ambient)activity).getAmbient().get(argsBundle.get("workspace"));
			if (workspace != null) {
				// If the workspace is not found, page stays null, and the page hooks in
				// onCreateView and onDestroyView are skipped.
				page.set(workspace.getPage(argsBundle.get("page")));
			}
		}
		super.onAttach(activity);
	}
	
	protected final void disableButtons() {
		binding.firstButton .setEnabled(false);
		binding.secondButton.setEnabled(false);
		binding.thirdButton .setEnabled(false);
	}
	
	protected final boolean validate() {
		return checkPageAction(null);
	}
	
	@Override
	public final void onClick(View view) {
		DialogButton clicked = null;
		
		if (view == binding.firstButton) {
			clicked = DialogButton.BTN_POSITIVE;
		} else if (view == binding.secondButton) {
			clicked = DialogButton.BTN_NEUTRAL;
		} else if (view == binding.thirdButton) {
			clicked = DialogButton.BTN_NEGATIVE;
		}
		
		if (clicked != null) {
			onButtonClick(clicked);
		}
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Float    ratio;
		Bundle   argsBundle;
		Page     page = getPage();
		
		showKeyboardOnResume = (savedInstanceState == null);
		if (page != null) {
			// Attached here and detached in onDestroyView, so the page state knows the fragment
			// for as long as its view exists.
			page.getState().attachFragment(this);
		}
		
		binding = ThumbItemHolder.inflate2(container.getContext(), container);
		
		ViewGroup.LayoutParams layoutParams = binding.container.getLayoutParams();
		// -1 is MATCH_PARENT, so the container spans its parent before any maximum width is
		// applied.
		layoutParams.width = -1;
		binding.container.setLayoutParams(layoutParams);
		
		// A null width leaves the container unlimited.
		if ((ratio = inflateContent(inflater, binding.container, binding.frame, savedInstanceState)) != null) {
			binding.container.setMaxWidth(ratio);
		}
		
		binding.firstButton .setOnClickListener(this);
		binding.secondButton.setOnClickListener(this);
		binding.thirdButton .setOnClickListener(this);
		
		// A page whose state is done shows the dialog with every button disabled.
		if ((page != null) && (page.getState().isDone())) {
			disableButtons();
		}
		
		// Saved state wins over the arguments. Any serialized value that is not a TypedPreferences
		// is cast to Map and wrapped in a new one.
		TypedPreferences data = null;
		if (savedInstanceState != null) {
			Serializable serData = savedInstanceState.getSerializable("data");
			if (serData != null) {
				if (serData instanceof TypedPreferences) {
					data = (TypedPreferences)serData;
				} else {
					data = new TypedPreferences((Map)serData);
				}
			}
		}
		
		if ((data == null) && ((argsBundle = getArguments()) != null)) {
			Serializable serData = argsBundle.getSerializable("data");
			if (serData != null) {
				if (serData instanceof TypedPreferences) {
					data = (TypedPreferences)serData;
				} else {
					data = new TypedPreferences((Map)serData);
				}
			}
		}
		
		if (data != null) {
			setData(data, true);
		}
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		return (binding.root);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		/* Alla prima creazione korremo ad aprire la tastiera, ma non durante i
		riallineamenti dell'user interface.*/
		if ((showKeyboardOnResume) &&
		  (inputMethod != null) && (getActivity().getCurrentFocus() instanceof EditText)) {
			inputMethod.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Stops listening for task results before the view goes. The keyboard is hidden only when
		// the fragment is being removed.
		WorkerRegistry.removeListener((UUID)taskId.get(), this);
		
		if (getPage() != null) {
			getPage().getState().detachFragment(this);
		}
		if ((isRemoving()) && (inputMethod != null)) {
			inputMethod.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the latest value from setData, or null if none was ever set.
		outState.putSerializable("data", (Serializable)data.get());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Registers as a listener. Only when addListener returns true does it deliver the task's
	 * current values at once, so results produced before registering are still shown.
	 */
	protected final void restoreTaskResult() {
		if (WorkerRegistry.addListener((UUID)taskId.get(), this)) {
			WorkerRegistry task = WorkerRegistry.find((UUID)taskId.get());
			if (task != null) {
				onResult(task.values);
			}
		}
	}
}
