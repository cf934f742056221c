/*
 * Static text helpers: writeFile and printFile share a file named test.txt in the working
 * directory, one writing a string and the other echoing it to standard output, both with the
 * platform's default charset. toGb2312 decodes misread text again, and printUnicodeTable prints
 * Java escape codes.
 */
package app.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TextFileUtil {

    static void writeFile(String s) {
        try {
            // Opening the stream truncates any existing test.txt, so each call replaces the
            // previous contents; an IOException is only printed.
            FileOutputStream fos = new FileOutputStream("test.txt");
            OutputStreamWriter osr = new OutputStreamWriter(fos);
            osr.write(s);
            osr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void printFile() {
        try {
            FileInputStream fis = new FileInputStream("test.txt");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader rdr = new BufferedReader(isr);
            int ch;
            // read returns -1 at end of file, so every other value is a UTF-16 char to print.
            while ((ch = rdr.read()) > -1) {
                System.out.print((char) ch);
            }
            rdr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String toGb2312(String strIso) {
        try {
            // Taking the ISO-8859-1 bytes back out gives one raw byte per char, which are then
            // decoded as GB2312; on any failure the input comes back unchanged.
            strIso = new String(strIso.getBytes("ISO-8859-1"), "gb2312");
        } catch (Exception e) {
            System.out.println("Encoding Error!");
        }
        return strIso;
    }

    public static void printUnicodeTable(String strings[]) {
        String s[] = {"管道系统", "抽油机监控", "油罐系统", "运输系统", "退出", "系统", "地图",
            "卫星", "地形", "压力", "流量", "温度",
            "实时消息窗口", "删除", "编辑", "添加",
            "告警信息", "事项信息", "实时消息窗口", "详情",
            "阀门", "管道", "油矿泵", "油罐车", "储油罐",
            "兆帕", "立方米/秒", "关闭", "开启",
            "告警统计表", "事件监控", "显示图表", "抽油机示意图",
            "抽油机型号", "额定悬点载荷", "冲程", "冲次", "总传动比", "额定输出扭矩",
            "参考电机功率", "转速", "外形尺寸", "重量", "型号", "名称", "车况", "出车工单", "电话",
            "地址", "负责人", "公司", "起点", "终点", "口径", "安装时间", "上次保养时间",
            "司机", "游梁式抽油机", "双驴头式抽油机", "渐开线抽油机", "摆杆式游梁抽油机",
            "测井车", "保障车", "采油车", "闸", "管道", "车辆", "需要进行保养", "管道泄漏", "负荷过载",
            "温度过高", "压力过大", "转速过大", "需要修理处理", "石油行业应用实例"};
        // the caller's strings, or this table when it passes none
        if (strings != null) {
            s = strings;
        }
        for (int j = 0; j < s.length; j++) {
            char s2[] = s[j].toCharArray();
            System.out.print(s[j] + " ");
            for (int i = 0; i < s2.length; i++) {
                System.out.print(String.format("\\u%04x", (int) s2[i]));
            }
            System.out.println();
        }
    }
}
