/*
 * Serves a directory tree under the configured base location over JMX: listing entries as
 * ResourceLocationInfo, wrapping one file or a directory's files as IFile, and downloading one
 * file. The validation method normalises baseUrl, sets root and rootInfo, and binds the bean, so
 * it must run before any request. Each request resolves KEY_RESOURCE_URI against root through
 * IOUtil.getPathValidateFile. KEY_RESOURCE_TYPE 1 means a file and 2 means a directory.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.RegexpNameFilter;
import com.melrebex.broker.io.serialize.StreamDigesterObjectFactory;
import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.jmx.resource.ResourceLocationInfo;
import com.melrebex.broker.kernel.serivce.jmx.JMXRootService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.IFile;

import java.io.File;
import java.util.List;

public final class RemoteFileManage implements RemoteFileManageMBean {

	/**
	 * Assigned by validation from the normalised base location; rootInfo is left null when that
	 * location is missing or is a file.
	 */
	File root = null;
	ResourceLocationInfo rootInfo = null;

	@Override
	public final ResourceLocationInfo getRootLocationInfo() {
		return rootInfo;
	}

	@Override
	public final IFile[] listup(ResourceLocationInfo info) {

		String uri = info.getStringAttribute("KEY_RESOURCE_URI");
		File target = IOUtil.getPathValidateFile(root, uri);

		if (!target.exists()) {
			ExceptionGW.filterMessage(-1,
					ResourceContext.getBundledMessage(
							"resource.does.not.exist", uri));
			return null;
		}

		// Only 1 (file) and 2 (directory) are handled; any other code is reported as an unknown
		// resource type.
		int infoType = info
				.getNumericAttribute("KEY_RESOURCE_TYPE").intValue();
		switch (infoType) {
		case 1: {
			if (target.isDirectory()) {
				ExceptionGW
						.filterMessage(
								-1,
								ResourceContext
										.getBundledMessage(
												"resource.type.is.file.but.target.is.directory",
												uri));
			}
			// A file request yields a one-element array.
			return new IFile[] { StreamDigesterObjectFactory
					.getFileInstance(target) };
		}
		case 2: {
			// Standard File.listFiles returns null when the target is not a directory or cannot be
			// read, and that null is passed back to the caller.
			File[] files = target.listFiles();
			if (files == null) {
				return null;
			}
			List<IFile> list = null;

			try {
				list = ResourceContext.getList();
				for (File file : files) {
					// Subdirectories are skipped, so only non-directory entries are wrapped.
					if (file.isDirectory()) {
						continue;
					}
					// A file that fails to wrap is logged with both paths and left out, so the
					// rest of the directory is still returned.
					try {
						list.add(StreamDigesterObjectFactory
								.getFileInstance(file));
					} catch (Throwable thw) {
						CommonLogGW.error(ResourceContext.getBundledMessage(
								"directory.files.load.error",
								target.getPath(), file.getPath()), thw);
					}
				}

				return list.toArray(new IFile[list.size()]);

			} finally {
				// The pooled list goes back to ResourceContext only after toArray has copied its
				// contents into the returned array.
				ResourceContext.recycleList(list);
			}
		}
		default:
			ExceptionGW.filterMessage(
					-1,
					ResourceContext.getBundledMessage("unknown.resource.type",
							String.valueOf(infoType)));
		}

		return null;
	}

	@Override
	public final IFile download(ResourceLocationInfo info) {

		String uri = info.getStringAttribute("KEY_RESOURCE_URI");
		File target = IOUtil.getPathValidateFile(root, uri);

		if (!target.exists()) {
			ExceptionGW.filterMessage(-1,
					ResourceContext.getBundledMessage(
							"resource.does.not.exist", uri));
			return null;
		}

		int infoType = info
				.getNumericAttribute("KEY_RESOURCE_TYPE").intValue();
		switch (infoType) {
		case 1:
			if (target.isDirectory()) {
				ExceptionGW
						.filterMessage(
								-1,
								ResourceContext
										.getBundledMessage(
												"resource.type.is.file.but.target.is.directory",
												uri));
			}
			// A single file request returns the wrapper directly, with no array around it.
			return StreamDigesterObjectFactory.getFileInstance(target);
		case 2:
			ExceptionGW.filterMessage(-1, ResourceContext
					.getBundledMessage("cannot.download.directory.instance",
							String.valueOf(infoType)));
		}
		ExceptionGW.filterMessage(-1,
				ResourceContext.getBundledMessage("unknown.resource.type",
						String.valueOf(infoType)));
		return null;
	}

	@Override
	public final ResourceLocationInfo[] list(ResourceLocationInfo info) {
		// A null pattern means every entry in the directory is listed.
		return list(info, null);
	}

	@Override
	public final ResourceLocationInfo[] list(ResourceLocationInfo info,
			String pattern) {

		String uri = info.getStringAttribute("KEY_RESOURCE_URI");
		// Example: with baseUrl "/data/share" and uri "/logs", url is "/data/share/logs" (16
		// chars); child "/data/share/logs/a.txt" gives index 0, substring "/a.txt", child uri
		// "/logs/a.txt" and name "a.txt".
		String url = baseUrl.concat(uri);
		int urlLength = url.length();

		File path = IOUtil.getPathValidateFile(root, uri);
		// A missing path or a file yields null rather than an empty array.
		if (!path.isDirectory()) {
			return null;
		}

		RegexpNameFilter filter = pattern == null ? null
				: new RegexpNameFilter(pattern);
		File[] files = path.listFiles(filter);
		List<ResourceLocationInfo> list = null;
		try {
			list = ResourceContext.getList();
			for (File file : files) {
				// Backslashes become forward slashes so Windows-style paths can match url, which
				// validation has already normalised.
				String fullpath = file.getPath().replace('\\', '/');
				// the child's uri is the requested uri plus whatever follows the base location in its path
				int index = fullpath.indexOf(url);
				int nameSep = fullpath.lastIndexOf('/');
				ResourceLocationInfo elm = new ResourceLocationInfo();
				elm.setAttribute("KEY_RESOURCE_URI", uri.concat(fullpath.substring(index
						+ urlLength)));
				// Type 1 for regular files and 2 for everything else, matching the codes listup
				// and download accept.
				elm.setAttribute("KEY_RESOURCE_TYPE",
						 file.isFile() ? 1 : 2);
				// The name is the text after the last slash, or the whole path if it has no slash.
				elm.setAttribute("KEY_RESOURCE_NAME",
						 (nameSep < 0) ? (fullpath) : (fullpath
								.substring(nameSep + 1)));
				list.add(elm);
			}

			return list.toArray(new ResourceLocationInfo[list.size()]);

		} finally {
			ResourceContext.recycleList(list);
		}

	}

	@Override
	public final String getName() {
		return displayName;
	}

	@ValidationMethod
	private final void validateRemoteFileManage() {
		// Converting backslashes and stripping trailing slashes lets baseUrl plus a uri that
		// starts with "/" form one separator; for example "C:\share\" becomes "C:/share".
		baseUrl = baseUrl.replace('\\', '/');
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}

		root = new File(baseUrl);
		// root is already assigned here, but on either failure rootInfo stays null and the bean is
		// not bound.
		if (!root.exists()) {
			ExceptionGW.filterMessage(-1,
					ResourceContext.getBundledMessage("target.does.not.exist",
							baseUrl));
			return;
		} else if (root.isFile()) {
			ExceptionGW.filterMessage(-1,
					ResourceContext.getBundledMessage(
							"target.must.be.directory", baseUrl));
			return;
		}

		// The root is described as uri "/" of type 2, so clients start browsing from
		// getRootLocationInfo.
		rootInfo = new ResourceLocationInfo();
		rootInfo.setAttribute("KEY_RESOURCE_URI", "/");
		rootInfo.setAttribute("KEY_RESOURCE_TYPE", 2);

		try {
			// The object name is BEAN_BASE_NAME plus displayName; displayName "logs" gives
			// "service.kernel:agent=FileManager,name=logs".
			JMXRootService
					.getService()
					.bind(serviceName,
							JMXUtil.parseObjectName(BEAN_BASE_NAME
									.concat(displayName), true), this,
							RemoteFileManageMBean.class);
		} catch (Throwable thw) {
			// A bind failure is reported together with the service name and base location.
			ExceptionGW
					.filterThrowable(
							-1,
							ResourceContext
									.getBundledMessage(
											"remote.file.manager.jmx.service.bind.error",
											serviceName, baseUrl), thw);
		}
	}

	/**
	 * serviceName selects the JMX root service, displayName completes the object name, and baseUrl
	 * is the directory that is served.
	 */
	@MemberField(elementName = "bind-service-name", nullable = false)
	private String serviceName = null;
	@MemberField(elementName = "display-name", nullable = false)
	private String displayName = null;
	@MemberField(elementName = "base-location", nullable = false)
	private String baseUrl = null;
}
