/*
 * Drives the parent exam-score bridge for two children at two schools. It covers module config,
 * current semester, calculation rule, scores tagged with each school's CoreSystem, and per-subject
 * chart data. A second test asks for the chart of a student who is not the parent's child and
 * expects a Fault.
 */
package com.ixdadex.parent.examscore;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsTheChosenChildsScoresByTheSchoolsCoreSystem() throws Exception {
        openAsChild(JH, "31001");
        has(call("getModuleConfig"), "<Key>com.ixdadex.parent.score</Key>", "<ShowRank>false</ShowRank>");
        has(call("getCurrentSemester"), "<SchoolYear>107</SchoolYear><Semester>2</Semester>");
        has(call("getCalcRule"), "<Name>國中成績計算規則</Name>");
        // The JH score reply must name only the chosen child, and another student ID, 31002, must
        // not appear in it.
        String jh = has(call("getScore"), "<StudentID>31001</StudentID>", "<Score>88</Score>", "<CoreSystem>國中新竹</CoreSystem>");
        assertFalse(jh.contains("31002"));
        // Count 2 with Highest 88 and Lowest 76 gives Average (88 + 76) / 2 = 82.
        has(call("getChartData", "<Request><Condition><StudentID>31001</StudentID><Exam>第一次段考</Exam></Condition></Request>"),
                "<Subject>國文</Subject><Count>2</Count><Average>82</Average><Highest>88</Highest><Lowest>76</Lowest>");
        openAsChild(SH, "42001");
        has(call("getCalcRule"), "<Name>高中成績計算規則</Name>");
        has(call("getScore"), "<StudentID>42001</StudentID>", "<Score>84</Score>", "<CoreSystem>高中日校</CoreSystem>");
        has(call("getChartData", "<Request><Condition><StudentID>42001</StudentID></Condition></Request>"), "<Subject>英文</Subject><Count>2</Count><Average>87.5</Average>");
        closes();
    }

    @Test
    public void aClassChartOfAnotherChildIsRefused() throws Exception {
        openAsChild(JH, "31001");
        // The refusal comes back as reply text holding a Fault that names the refused student ID,
        // so it is checked like any other reply.
        has(call("getChartData", "<Request><Condition><StudentID>31002</StudentID></Condition></Request>"), "<Fault>", "31002 is not a child of this parent");
    }
}
