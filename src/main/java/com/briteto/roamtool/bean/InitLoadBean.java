package com.briteto.roamtool.bean;

/**
 * Reply of api/init: the render strategy for this device.
 */
public class InitLoadBean {
    private RenderStrategyBean render_strategy;

    public RenderStrategyBean getRender_strategy() {
        return render_strategy;
    }

    public static class RenderStrategyBean {
        private int render_type;

        public int getRender_type() {
            return render_type;
        }
    }
}
