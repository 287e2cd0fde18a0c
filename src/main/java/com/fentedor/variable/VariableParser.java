/*
 * Keeps the StatsManager it is given in a final field and exposes no methods of its own.
 */
package com.fentedor.variable;

import com.fentedor.stats.StatsManager;

/**
 * 变量解析器：持有 StatsManager，供 FenteDor#getVariableParser 使用
 */
public class VariableParser {

    private final StatsManager statsManager;

    public VariableParser(StatsManager statsManager) {
        this.statsManager = statsManager;
    }
}
