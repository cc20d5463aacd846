/*
 * Small string helpers for URLs and HTML that work on plain text with indexOf, split and regular
 * expressions; nothing is decoded or checked as a real URL.
 */
package com.miretix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网页链接工具类
 */
public class HtmlUtil {

	/**
	 * 获取域名
	 */
	public static String getDomain(String url) {
		int start = url.indexOf("//");//获取//的下标
		if (start == -1) return url;//获取失败，返回原始链接
		int end = url.indexOf("/", start + 2);
		if (end == -1) return url.substring(start + 2);//没有路径，返回//之后的部分
		url = url.substring(start + 2, end);
		return url;
	}

	/**
	 * 获取去掉参数部分的链接
	 */
	public static String getHost(String url) {
		// Cuts at the first "?", so "a/b?x=1" gives "a/b".
		if (url.contains("?")) url = url.substring(0, url.indexOf("?"));
		return url;
	}

	/**
	 * 获取参数值，同名参数取最后一个
	 */
	public static String getParamsValue(String url, String key) {
		if (!url.contains("?")) {
			return "";
		}
		String params = url.substring(url.indexOf("?") + 1);
		String[] paramsArray = params.split("&");
		String paramValue = null;
		for (int i = 0; i < paramsArray.length; i++) {
			// Each pair is split on "=", so a name with no "=" gets "" and "t=a=b" yields "a".
			// Later pairs overwrite earlier ones, so "a=1&a=2" returns "2", and a name that never
			// matches returns "".
			String[] ps = paramsArray[i].split("=");
			String paramName = ps[0];
			String value = ps.length == 1 ? "" : ps[1];
			if (paramName.equals(key)) {
				paramValue = value;
			}
		}
		if (BaseUtil.isEmpty(paramValue)) return "";
		else return paramValue;
	}

	/**
	 * 去除HTML字符串中的脚本、样式、标签和空白字符，返回纯文本
	 */
	public static String text(String htmlStr) {
		String textStr = "";
		//定义script的正则表达式
		String regExScript = "<script[^>]*?>[\\s\\S]*?<\\/script>";
		//定义style的正则表达式
		String regExStyle = "<style[^>]*?>[\\s\\S]*?<\\/style>";
		// 定义HTML标签的正则表达式
		String regExHtml = "<[^>]+>";
		// Script and style blocks go before the generic tag pass, so their contents are removed
		// with them instead of surviving as text.
		Pattern p_script = Pattern.compile(regExScript, Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);
		htmlStr = m_script.replaceAll(""); // 过滤script标签
		Pattern p_style = Pattern.compile(regExStyle, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll(""); // 过滤style标签
		Pattern p_html = Pattern.compile(regExHtml, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll(""); // 过滤html标签
		// 2 is Pattern.CASE_INSENSITIVE. The pattern strips every whitespace character, including
		// spaces between words, so "a b" becomes "ab".
		htmlStr = Pattern.compile("\\s*|\t|\r|\n", 2)
				.matcher(htmlStr).replaceAll("");
		textStr = htmlStr.trim();
		return textStr;// 返回文本字符串
	}

}
