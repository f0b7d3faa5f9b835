/*
 * Only supplies ForumList with the company forum query, the logo and intro keys, and the detail
 * screen.
 */
package com.mp.ju.they;

/**
 * 公司 list (fid 47); a row opens CompanyDetail.
 */
public class Company extends ForumList {

	public Company() {
		super("fid=47", "imagelogo", "companyintro", CompanyDetail.class);
	}
}
