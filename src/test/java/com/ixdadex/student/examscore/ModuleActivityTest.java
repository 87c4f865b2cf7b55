package com.ixdadex.student.examscore;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMyScoresByTheSchoolsCoreSystem() throws Exception {
        openAsStudent();
        has(call("getModuleConfig"), "<Key>com.ixdadex.student.examscore</Key>", "<ShowRank>true</ShowRank>");
        has(call("getCurrentSemester"), "<SchoolYear>107</SchoolYear><Semester>2</Semester>");
        has(call("getCalcRule"), "<Name>高中成績計算規則</Name>");
        assertFalse(has(call("getScore"), "<StudentID>42001</StudentID>", "<Score>84</Score>", "<CoreSystem>高中日校</CoreSystem>").contains("42002"));
        has(call("getChartData", "<Request><Condition><Exam>第一次期中考</Exam></Condition></Request>"),
                "<ClassName>101</ClassName>", "<Subject>英文</Subject><Count>2</Count><Average>87.5</Average><Highest>91</Highest><Lowest>84</Lowest>");
        closes();
    }
}
