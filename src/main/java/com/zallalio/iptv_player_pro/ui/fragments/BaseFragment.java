package com.zallalio.iptv_player_pro.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionMenu;
import com.nineoldandroids.animation.Animator;
import com.zallalio.iptv_player_pro.ui.BaseActivity;
import com.zallalio.iptv_player_pro.model.Channel;

import java.util.ArrayList;

/**
 * Helpers the tab and channel list fragments share: the fades of the floating menus and the
 * hand-over of a channel list to the player and the cast service.
 */
public class BaseFragment extends Fragment {

    /**
     * Shows the menu and opens it once the fade-in ends.
     */
    public void fadeIn(final FloatingActionMenu menu) {
        YoYo.with(Techniques.FadeIn).duration(600).withListener(new AnimatorEnd() {
            @Override
            public void onAnimationStart(Animator animation) {
                menu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menu.open(true);
            }
        }).playOn(menu);
    }

    /**
     * Hides the menu once the fade-out ends.
     */
    public void fadeOut(final FloatingActionMenu menu) {
        hideButton(menu, Techniques.FadeOut);
    }

    public void hideButton(final View view, Techniques technique) {
        YoYo.with(technique).duration(600).withListener(new AnimatorEnd() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        }).playOn(view);
    }

    public void showButton(final View view, Techniques technique) {
        YoYo.with(technique).duration(600).withListener(new AnimatorEnd() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        }).playOn(view);
    }

    public int findFirstVisibleItemPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too.
            return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        }
        return 0;
    }

    /**
     * Hands the list and the chosen position to the player or the cast service.
     */
    public void setBundle(ArrayList<Channel> channels, int position) {
        ((BaseActivity) getActivity()).setBundle(channels, position);
    }

    private static class AnimatorEnd implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
