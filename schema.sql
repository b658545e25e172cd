-- The judge's database, as adapter.ProcessQuery reads and writes it; the web front end fills
-- testsuits, test and submissions.
CREATE DATABASE IF NOT EXISTS fatworm_judger;
USE fatworm_judger;

CREATE TABLE IF NOT EXISTS testsuits (
	sid INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	tag VARCHAR(255),
	testcase LONGBLOB,
	valid INT NOT NULL DEFAULT 0,
	description LONGTEXT
);

CREATE TABLE IF NOT EXISTS test (
	testid INT AUTO_INCREMENT PRIMARY KEY,
	start_time DATETIME,
	status INT NOT NULL DEFAULT 0,
	testsuit_tags VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS submissions (
	subid INT AUTO_INCREMENT PRIMARY KEY,
	uploader VARCHAR(255),
	jar LONGBLOB
);

CREATE TABLE IF NOT EXISTS results (
	testid INT,
	subid INT,
	sid INT,
	score DOUBLE,
	detail LONGTEXT,
	PRIMARY KEY (testid, subid, sid)
);
