/*
 * Serves the bar sample as PNG bytes on the HTTP response, ignoring the request context and
 * analysis result it is given, since it always renders a fixed FormattedBarSampleData.
 */
package com.calbedor.idm.model.user.operation.impl.samp;

import com.keypoint.PngEncoder;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultViewer;
import com.calbedor.idm.util.RequestContext;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/***
 * 用户分析结果-柱状图示例</br>
 * 产生柱状图图形数据</br>
 */
public class BarSampleDataViewer implements IUserOperationAnalysisResultViewer {

	private static final Logger logger = Logger.getLogger(BarSampleDataViewer.class);

	@Override
	public void start(IDSContext idsContext) {

	}

	@Override
	public String show(RequestContext requestContext,
			HttpServletResponse response,UserOperationAnalysisResult result) {
		PngEncoder encoder = (PngEncoder) (new BarSampleDataRender())
				.render(new FormattedBarSampleData());
		// reset drops buffered output and headers so only the PNG bytes follow; it throws if the
		// response is already committed, and it sits outside the try.
		response.reset();
		try {
			response.getOutputStream().write(encoder.pngEncode());
			response.getOutputStream().flush();
		} catch (Throwable e) {
			logger.error("failed.", e);
		}
		return null;
	}

	@Override
	public String getValue(UserOperationAnalysisResult result, String... key) {
		return null;
	}

	@Override
	public void stop() {

	}

}
