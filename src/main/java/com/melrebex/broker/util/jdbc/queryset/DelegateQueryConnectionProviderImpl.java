/*
 * Gives each instance one JDBC connection that is opened once and then reused. The constructor
 * stores the driver class, URL and credentials and then runs the validation method. That method
 * resolves the driver class by name if none was given, creates a Driver from it when the class
 * implements Driver, copies user and password into the connection properties, and opens the
 * connection at once. getConnection ignores its model argument and returns the cached connection.
 * Only close() closes it.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public final class DelegateQueryConnectionProviderImpl implements DelegateQueryConnectionProvider {

	public DelegateQueryConnectionProviderImpl(){
		
	}
	public DelegateQueryConnectionProviderImpl(Class clazz,String url,String user,String passwd) throws Exception{
		this.driverClass = clazz;
		this.driver = clazz.getName();
		this.url = url;
		this.user = user;
		this.passwd = passwd;
	
		// Runs validation at the end of the constructor, so a bad URL or bad credentials fail here
		// rather than on first use.
		validateDelegateQueryConnectionProviderImpl();
	}
		
	Connection conn = null;
	@Override
	public final Connection getConnection(DelegateQuery model) throws SQLException {
		if(conn == null){
			// Uses the instantiated driver when there is one; otherwise it goes through
			// DriverManager with the same URL and properties.
			conn = connector==null?DriverManager.getConnection(url,info):connector.connect(url,info);
		}
		return conn;
	}

	/**
	 * Does nothing, because the one shared connection must stay open until close().
	 */
	@Override
	public final void releaseConnection(Connection connection) {}

	@Override
	public void close() throws IOException {
		ObjectFinalizer.close(conn);
	}
	
	private Properties info = new Properties();
	Class driverClass =null;
	Driver connector =null;
	@ValidationMethod
	private final void validateDelegateQueryConnectionProviderImpl() throws Exception{
		if(driverClass==null){
			driverClass = Class.forName(driver);	
		}
		try{
			if(Driver.class.isAssignableFrom(driverClass)){
				connector = (Driver)driverClass.newInstance();
			}
		}catch(Throwable thw){
			CommonLogGW.error(ResourceContext.getBundledMessage("jdbc.driver.load.error",driver),thw);
		}
		if(user!=null){
			info.put("user", this.user);
		}
		if(passwd!=null){
			info.put("password",passwd);
		}
		getConnection(null);
	}
	@MemberField(elementName="driver")
	private String driver = null;
	@MemberField(elementName="url")
	private String url = null;
	@MemberField(elementName="user")
	private String user =null;
	@MemberField(elementName="passwd")
	private String passwd =null;
	
}
