/*
 * Turns formatted data into a 3D pie chart and returns a PNG encoder that the caller must still
 * encode. getData copies keys and values into a pie dataset, then render sets the label format,
 * empty-data message and fonts, and draws an 800 by 550 image.
 */
package com.calbedor.idm.model.user.operation.impl.samp;

import com.keypoint.PngEncoder;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IFormattedData;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultRender;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/***
 * 用户分析结果-饼图示例(render)</br>
 * 产生饼图图形数据</br>
 */
public class PieSampleDataRender implements IUserOperationAnalysisResultRender {

	@Override
	public void start(IDSContext idsContext) {

	}

	@Override
	public void stop() {

	}

	@Override
	public Object render(IFormattedData formatData) {
		PieDataset pieDataset = getData(formatData);
		JFreeChart chart = ChartFactory.createPieChart3D(
				formatData.getTitle(), pieDataset, true,// 显示图例
				false, false);
		// The cast holds because createPieChart3D builds a 3D pie plot, which is a PiePlot.
		PiePlot pieplot = (PiePlot) chart.getPlot();
		DecimalFormat df = new DecimalFormat("0.00%");// 获得一个DecimalFormat对象，主要是设置小数问题
		NumberFormat nf = NumberFormat.getNumberInstance();// 获得一个NumberFormat对象
		StandardPieSectionLabelGenerator sp1 = new StandardPieSectionLabelGenerator(
				"{0}  {2}", nf, df);
		pieplot.setLabelGenerator(sp1);
		pieplot.setNoDataMessage("无数据显示");
		// false lets the pie stretch into an ellipse to fill the plot area.
		pieplot.setCircular(false);
		pieplot.setLabelGap(0.02);
		pieplot.setIgnoreNullValues(true);
		// Sections with null or zero values are left out rather than drawn as empty slices.
		pieplot.setIgnoreZeroValues(true);
		chart.getTitle().setFont(new Font("宋体", Font.BOLD, 20));
		PiePlot piePlot = (PiePlot) chart.getPlot();
		piePlot.setLabelFont(new Font("宋体", Font.BOLD, 10));
		chart.getLegend().setItemFont(new Font("黑体", Font.BOLD, 10));
		ChartRenderingInfo info = null;
		// 设置显示信息(此处暂且不作控制，直接获取信息)
		info = new ChartRenderingInfo(new StandardEntityCollection());
		BufferedImage chartImage = chart.createBufferedImage(800, 550, info);
		PngEncoder encoder = new PngEncoder(chartImage, false, 0, 9);
		return encoder;
	}

	/**
	 * 获取示例数据
	 * 
	 * @param data
	 *            IFormattedData实例
	 * @return PieDataset
	 */
	private PieDataset getData(IFormattedData data) {
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i = 0; i < data.getSize(); i++) {
			// A repeated key overwrites the earlier value instead of adding a section; values must
			// be Numbers or the cast throws.
			dataset.setValue(data.getKeys()[i], (Number)data.getValues()[i]);
		}
		return dataset;
	}
}
