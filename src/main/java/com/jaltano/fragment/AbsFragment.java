package com.jaltano.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.view.snackbar.Snackbar;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base fragment: binds views, tracks visibility and triggers lazy loading.
 */
public abstract class AbsFragment extends Fragment {
    protected Activity activity;
    protected LocalBroadcastManager localBroadcastManager;
    private CompositeDisposable disposables = null;
    private Unbinder unbinder = null;
    private boolean userVisible = false;
    private boolean isViewCreated = false; //是否初始化好
    protected boolean viewReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        activity = getActivity();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(this.getClass().getName(), "com.jaltano.fragment.AbsFragment",container);
        View view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        if (disposables != null) {
            disposables.dispose();
        }
        disposables = new CompositeDisposable();
        viewReady = true;
        NBSFragmentSession.fragmentOnCreateViewEnd(this.getClass().getName(), "com.jaltano.fragment.AbsFragment");

        return view;
    }

    public abstract int getLayoutId();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewCreated = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        tryLazyLoad();
    }

    /**
     * Hook for subclasses, called from tryLazyLoad once the view exists and the fragment is
     * visible.
     */
    public void lazyLoad() {

    }

    @Override
    public void onDestroy() {
        // The container is null when no view was ever created, so it is checked before use.
        if (disposables != null) {
            disposables.clear();
        }
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(String s) {

    }

    /**
     * Call only after onCreateView, because the container is first created there.
     */
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser,this.getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
        // The flag follows K() after super has stored the hint, not the isVisibleToUser argument
        // directly.
        if (this.getUserVisibleHint()) {
            userVisible = true;
            dispatchVisible();
        } else {
            userVisible = false;
            dispatchInvisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions drive the same visibility flag and dispatch as
        // setUserVisibleHint does for paged fragments.
        if (!hidden) {
            userVisible = true;
            dispatchVisible();
        } else {
            userVisible = false;
            dispatchInvisible();
        }
    }

    /**
     * The page's user-visible hint (true for the pages of a pager that resumes only its current page,
     * which never sets this fragment's userVisible flag).
     */
    public boolean isUserVisible() {
        return getUserVisibleHint();
    }

    /**
     * The hosting activity (the fragment must be attached).
     */
    public FragmentActivity getParentAct() {
        return requireActivity();
    }

    protected boolean hasActivity() {
        return activity != null;
    }

    protected void dispatchInvisible() {

    }

    protected void dispatchVisible() {
        tryLazyLoad();
    }

    protected void tryLazyLoad() {
        // lazyLoad runs at most once per inflated view. onCreateView sets viewReady and this
        // clears it, so later visibility changes skip loading until the view is created again. All
        // three flags must hold, so a visible hint that arrives before the view exists loads
        // only when onViewCreated retries.
        if (isViewCreated && userVisible && viewReady) {
            viewReady = false;
            lazyLoad();
        }
    }

    public void showSnackbarRes(int id, int displayDuration) {
        showSnackbar(getString(id), displayDuration);
    }

    public void showSnackbar(String message, int displayDuration) {
        // Needs activity to be set, since the decor view is read from it with no check. This
        // differs from showAlertSnackbar only in the last argument to Snackbar.make.
        final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView(), message, displayDuration, -1);
        snackbar.show();
    }

    /** A plain toast; duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public void showToast(String text, int duration) {
        Toast.makeText(requireContext(), text, duration).show();
    }

    public void showAlertSnackbar(String message, int displayDuration) {
        final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView(), message, displayDuration, 0);
        snackbar.show();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(), "com.jaltano.fragment.AbsFragment",this);
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.jaltano.fragment.AbsFragment");
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(this.getClass().getName(), "com.jaltano.fragment.AbsFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.jaltano.fragment.AbsFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(this.getClass().getName(),this);
        super.onPause();
    }


}
