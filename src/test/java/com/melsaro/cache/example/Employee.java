/*
 * Example entity whose empNo is the cache id. The manager link lets keys reach nested properties
 * such as manager.level.
 */
package com.melsaro.cache.example;

/**
 * 示例实体：员工
 */
public class Employee {
	private Long empNo;
	private String name;
	private String dept;
	private Integer level;
	private Employee manager;

	public Employee() {
	}

	public Employee(Long empNo, String name, String dept, Integer level) {
		this.empNo = empNo;
		this.name = name;
		this.dept = dept;
		this.level = level;
	}

	/**
	 * The copy shares the manager reference rather than copying it. The extension stores and
	 * returns copies, so the cache and the table never share an instance, and tests use a copy to
	 * get an equal but distinct object.
	 */
	public Employee copy() {
		Employee copy = new Employee(empNo, name, dept, level);
		copy.manager = manager;
		return copy;
	}

	public Long getEmpNo() {
		return empNo;
	}
	public void setEmpNo(Long empNo) {
		this.empNo = empNo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDept() {
		return dept;
	}
	public void setDept(String dept) {
		this.dept = dept;
	}
	public Integer getLevel() {
		return level;
	}
	public void setLevel(Integer level) {
		this.level = level;
	}
	public Employee getManager() {
		return manager;
	}
	public void setManager(Employee manager) {
		this.manager = manager;
	}

	@Override
	public String toString() {
		// manager is left out of the text.
		return "Employee[empNo=" + empNo + ", name=" + name + ", dept=" + dept + ", level=" + level + "]";
	}
}
