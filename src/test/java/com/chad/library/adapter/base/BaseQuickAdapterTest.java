package com.chad.library.adapter.base;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The adapter stand-in binds each item through convert(), shows its empty view when there are no
 * items, and asks for the next page when the load-more footer is bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseQuickAdapterTest {

    private static class TextAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        TextAdapter() {
            super(android.R.layout.simple_list_item_1);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.setText(android.R.id.text1, item);
        }
    }

    private RecyclerView recyclerView;
    private TextAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        recyclerView = new RecyclerView(app);
        recyclerView.setLayoutManager(new LinearLayoutManager(app));
        adapter = new TextAdapter();
        adapter.bindToRecyclerView(recyclerView);
    }

    private BaseViewHolder bind(int position) {
        BaseViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void bindsEachItem() {
        adapter.setNewData(new ArrayList<>(Arrays.asList("BTC", "ETH", "ONE")));
        assertEquals(3, adapter.getItemCount());
        BaseViewHolder holder = bind(1);
        assertEquals("ETH", ((TextView) holder.getView(android.R.id.text1)).getText().toString());
        assertEquals("ONE", adapter.getItem(2));
    }

    @Test
    public void showsEmptyViewWithoutItems() {
        View empty = new View(RuntimeEnvironment.getApplication());
        adapter.setEmptyView(empty);
        adapter.setNewData(new ArrayList<String>());
        assertEquals(1, adapter.getItemCount());
        assertEquals(BaseQuickAdapter.EMPTY_VIEW, adapter.getItemViewType(0));
        assertTrue(adapter.getEmptyView() instanceof FrameLayout);
        assertEquals(empty, ((FrameLayout) adapter.getEmptyView()).getChildAt(0));

        adapter.addData("BTC");
        assertEquals(1, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
    }

    @Test
    public void asksForTheNextPageAtTheFooter() {
        final List<Integer> requests = new ArrayList<>();
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                requests.add(adapter.getData().size());
            }
        }, recyclerView);
        adapter.setNewData(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(3, adapter.getItemCount());
        assertEquals(BaseQuickAdapter.LOADING_VIEW, adapter.getItemViewType(2));

        assertNotNull(bind(2));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(2), requests);
        assertTrue(adapter.isLoading());

        adapter.addData(Arrays.asList("c", "d"));
        adapter.loadMoreComplete();
        assertEquals(5, adapter.getItemCount());

        adapter.loadMoreEnd(true);
        assertEquals(4, adapter.getItemCount());
    }
}
