/*
 * Gives a ScrollView an elastic edge: when the user drags past the top or bottom, the first child
 * is shifted by half the finger's travel and, on release, slides back over 300 ms. onFinishInflate
 * captures that child, onLayout records its laid-out bounds as the rest position, and
 * dispatchTouchEvent moves it and restores it to those bounds. When no child was captured, as
 * after building the view in code without inflation, touches pass straight through.
 */
package com.norlator.reboundScrollView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * 重置子view位置的时候，需要用到它们原来的位置，这里作为属性保存
     */
    private Rect contentBounds = new Rect();
    /*
     * ScrollView的第一个子view，即需要回弹的内容
     */
    private View scrollContent;
    // 移动起点的Y坐标
    private float touchStartY;
    // 标记位
    private boolean pullTop = false;
    private boolean pullBottom = false;
    private boolean pulled = false;

    //判断是否滚到顶部,便于分发Touch事件
    private boolean isAtTop() {
        // Also true when content is shorter than the view, e.g. content 500 tall in an 800-tall
        // view at scrollY 0.
        int scrollY = getScrollY();
        // scrollY=0是滚到最顶部的情况
        return scrollY == 0 || scrollContent.getHeight() < getHeight() + scrollY;
    }

    //判断是否滚到底部，便于分发Touch事件
    private boolean isAtBottom() {
        // E.g. content 2000, view 800, scrollY 1200: 2000 > 2000 is false, so the view counts as
        // at the bottom.
        return !(scrollContent.getHeight() > getHeight() + getScrollY());
    }

    //ScrollView的Touch事件分发
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (scrollContent == null) {
            return super.dispatchTouchEvent(ev);
        }

        int action = ev.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN:

                pullTop = isAtTop();
                pullBottom = isAtBottom();
                touchStartY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:

                // If the drag began mid-content, the else branch re-checks the edges and resets
                // the start point on each move, so the pull starts where the edge is reached
                // rather than jumping by the whole drag.
                if (pullTop || pullBottom) {
                    int distance = (int) (ev.getY() - touchStartY);

                    // 在顶部下拉或者在底部上拉
                    boolean needMoving = (pullTop && distance > 0
                            || pullBottom && distance < 0 || pullBottom
                            && pullTop);

                    if (needMoving) {
                        // 设置“回弹”滚动的距离
                        int rollingDistance = (int) (distance * 0.5f);
                        int top = contentBounds.top + rollingDistance;
                        int bottom = contentBounds.bottom + rollingDistance;
                        // 移动子view位置
                        scrollContent
                                .layout(contentBounds.left, top, contentBounds.right, bottom);
                        pulled = true;
                    }
                } else {
                    touchStartY = ev.getY();
                    pullTop = isAtTop();
                    pullBottom = isAtBottom();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // ACTION_UP and ACTION_CANCEL restore the position. Other actions fall to
                // the default case.
                if (pulled) {
                    // 构建一个位移动画
                    TranslateAnimation anim = new TranslateAnimation(0, 0, scrollContent.getTop() - contentBounds.top, 0);
                    // 设置动画时间
                    anim.setDuration(300);
                    // 开始动画
                    scrollContent.startAnimation(anim);
                    // 回到原位
                    scrollContent.layout(contentBounds.left, contentBounds.top, contentBounds.right, contentBounds.bottom);
                    pullTop = false;
                    pullBottom = false;
                    pulled = false;
                }

                break;

            default:
                break;
        }

        // The event is always passed on, so normal scrolling and child touches keep working during
        // a pull.
        return super.dispatchTouchEvent(ev);
    }

    // 解析完ScrollView的布局之后，可以去到它的孩子，就是我们自定义的那部分布局
    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            scrollContent = getChildAt(0);
        }
    }

    // 重置时，将之前的位置记录下来，以便回复初始位置使用
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (scrollContent == null) {
            return;
        }

        // These bounds are the rest position that the drag offsets from and that release restores.
        contentBounds.set(scrollContent.getLeft(), scrollContent.getTop(),
                scrollContent.getRight(), scrollContent.getBottom());
    }

}
