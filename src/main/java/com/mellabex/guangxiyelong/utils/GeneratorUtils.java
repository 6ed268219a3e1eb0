/*
 * Turns the server's protocol list into maps and into the consent text for the dialogs. jsonParser
 * reads the first element of the response array and walks its data.DATA entries into string maps.
 * It keeps only entries whose EXLINKID is "101" or "102", in their original order.
 * generateAgreementText writes each kept TITLE as 《title》 into one of two templates. It then puts
 * a clickable span over each name that opens WebViewActivity with that entry's title and HTML.
 */
package com.mellabex.guangxiyelong.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mellabex.guangxiyelong.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class  GeneratorUtils{

    // 生成带可点击超链接的协议文本
    public SpannableString generateAgreementText(final Context context, String order, List<Map<String, String>> dataList) {
        // 根据弹窗类型定义不同的提示文本模板
        String templateText;
        if (order.equals("first")) {
            templateText = "请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。你可阅读%s了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。";

        } else {
            templateText = "进入应用前，您需先同意%s,否则将退出应用。";
        }
        StringBuilder protocolNamesBuilder = new StringBuilder();
        // Titles A and B give "《A》、《B》". Entries with a null or empty TITLE add no name.
        for (int i = 0; i < dataList.size(); i++) {
            Map<String,String> item=dataList.get(i);
            String title = item.get("TITLE");
            if (title != null && !title.isEmpty()) {
                protocolNamesBuilder.append("《").append(title).append("》");
                if (i != dataList.size() - 1) {
                    protocolNamesBuilder.append("、");
                }
            }
        }
        // The single %s takes the joined names; with no titles the template's surrounding words
        // run together.
        String fullText = String.format(templateText, protocolNamesBuilder.toString());
        SpannableString spannableString = new SpannableString(fullText);
        // 添加可点击的超链接
        int start =0;
        for (Map<String,String> item : dataList) {
            String title = item.get("TITLE");
            final String html=item.get("HTML");
            if (title == null || title.isEmpty()) {
                continue;
            }
            String link = "《" + title + "》";
            int linkStart = fullText.indexOf(link, start);
            // A name not found in the text gets no span and leaves start unchanged.
            if (linkStart == -1) {
                continue;
            }
            start = linkStart + link.length();
            // The span keeps context, title and html. html is null when the entry had no HTML key,
            // and the activity then receives a null extra.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // 跳转到WebViewActivity显示对应协议内容
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("html", html);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // 去掉下划线
                    ds.setUnderlineText(false);
                    // 设置超链接颜色
                    ds.setColor(context.getResources().getColor(android.R.color.holo_blue_light));
                }
            };
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
            spannableString.setSpan(clickableSpan, linkStart, linkStart + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Expects an array whose first object holds result, api, msg, timestamp, seqno and a data
     * object with DATA, COUNT and CODE. Each get call throws if its key is missing, and that ends
     * parsing.
     */
    public List<Map<String,String>> jsonParser(String jsonString){
        List<Map<String,String>> dataList=new ArrayList<>();
        try {
            // 1. 解析最外层JSON数组
            JSONArray rootArray =new JSONArray(jsonString);
            JSONObject rootObj = rootArray.getJSONObject(0); // 获取数组第一个元素
            String result = rootObj.getString("result");
            String api = rootObj.getString("api");
            String msg = rootObj.getString("msg");
            long timestamp = rootObj.getLong("timestamp");
            String seqno = rootObj.getString("seqno");
            // 2. 解析嵌套的data对象
            JSONObject dataObj = rootObj.getJSONObject("data");
            // 提取DATA数组和计数信息
            JSONArray dataArray = dataObj.getJSONArray("DATA");
            int count = dataObj.getInt("COUNT");
            String code = dataObj.getString("CODE");
            // 3. 遍历DATA数组，解析每个条目
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                Map<String,String> map=new HashMap<>();
                // 提取各个字段
                String keyId = item.getString("KEYID");
                String title = item.getString("TITLE");
                String module = item.getString("MODULE");
                String isTop = item.getString("ISTOP");
                // A JSON null EXLINKID becomes an empty string, which the filter below rejects.
                String exLinkId = item.isNull("EXLINKID") ? "" : item.getString("EXLINKID");
                String compId = item.getString("COMPID");
                String optDate = item.getString("OPTDATE");
                map.put("KEYID",keyId);
                map.put("TITLE",title);
                map.put("MODULE",module);
                map.put("ISTOP",isTop);
                map.put("EXLINKID",exLinkId);
                map.put("COMPID",compId);
                map.put("OPTDATE",optDate);
                // HTML is optional and is the only field read with a presence check.
                if(item.has("HTML")) {
                    String html = item.getString("HTML");
                    map.put("HTML",html);
                }
                if("101".equals(map.get("EXLINKID"))||"102".equals(map.get("EXLINKID"))){
                    dataList.add(map);
                }
            }

        } catch (Exception e) {
            // The error is printed and swallowed, so the caller gets the entries kept before the
            // failure, or an empty list.
            e.printStackTrace();
        }
        return dataList;
    }
}
