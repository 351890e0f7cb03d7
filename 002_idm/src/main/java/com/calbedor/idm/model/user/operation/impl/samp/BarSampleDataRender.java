/*
 * Turns formatted data into a 3D vertical bar chart and returns a PNG encoder rather than image
 * bytes, so the caller must still call pngEncode. render builds a category dataset from the keys
 * and values, sets fonts on the axes, legend and title, and draws an 800 by 550 image. start and
 * stop do nothing, so no setup is needed.
 */
package com.calbedor.idm.model.user.operation.impl.samp;

import com.keypoint.PngEncoder;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IFormattedData;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultRender;

import java.awt.Font;
import java.awt.image.BufferedImage;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/***
 * 用户分析结果-柱状图示例(render)</br>
 * 产生柱状图图形数据</br>
 */
public class BarSampleDataRender implements IUserOperationAnalysisResultRender {

	@Override
	public void start(IDSContext idsContext) {

	}

	@Override
	public void stop() {

	}

	@Override
	public Object render(IFormattedData formatData) {
		CategoryDataset dataset = getData(formatData);
		JFreeChart chart = ChartFactory.createBarChart3D(formatData.getTitle(),
				formatData.getXKey(), // x轴
				formatData.getYKey(), // y轴
				dataset, // 数据集
				PlotOrientation.VERTICAL, true, false, false); // 是否显示图例,是否生成工具提示,是否生成url链接
		CategoryPlot plot = chart.getCategoryPlot();
		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setLabelFont(new Font("黑体",Font.BOLD, 14));
		domainAxis.setTickLabelFont(new Font("宋体",Font.BOLD, 12)); // 底部汉字
		ValueAxis rangeAxis = plot.getRangeAxis();// 获取纵轴
		rangeAxis.setLabelFont(new Font("黑体", Font.BOLD, 15));
		// getLegend returns a legend here only because the legend flag passed to createBarChart3D
		// is true; turning that flag off would make this line throw.
		chart.getLegend().setItemFont(new Font("黑体", Font.BOLD, 15)); // 图例汉字
		chart.getTitle().setFont(new Font("宋体", Font.BOLD, 20));// 设置标题字体
		ChartRenderingInfo info = null;
		// 设置显示信息(此处暂且不作控制，直接获取信息)
		info = new ChartRenderingInfo(new StandardEntityCollection());
		BufferedImage chartImage = chart.createBufferedImage(800, 550, info);
		// No alpha channel, filter 0 and compression level 9, the highest.
		PngEncoder encoder = new PngEncoder(chartImage, false, 0, 9);
		return encoder;
	}

	/**
	 * 获取示例数据
	 * 
	 * @param data IFormattedData实例
	 * @return CategoryDataset
	 */
	private CategoryDataset getData(IFormattedData data) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String[] regions = { "北京", "上海", "天津", "重庆" };
		for (int j = 0; j < regions.length; j++) {
			for (int i = 0; i < data.getSize(); i++) {
				// Each region row repeats every key, with the value lowered by 40 per region index
				// and truncated to an int; with the bar sample, 405 becomes 405, 365, 325 and 285.
				// getValues must hold Numbers, and both arrays need at least getSize entries.
				dataset.addValue(((Number)data.getValues()[i]).intValue() - 40 * j, regions[j], data.getKeys()[i]);
			}
		}
		return dataset;
	}

}
