-- Tables that the reports and charts read; another program fills them with the firewall's logs.
-- IP addresses are stored as signed 32-bit integers (192.168.x.x is negative).
CREATE TABLE firewall (
  timestamp TIMESTAMP,
  s_ip INTEGER,
  s_port INTEGER,
  t_ip INTEGER,
  t_port INTEGER,
  protocol INTEGER,
  duration INTEGER,
  type INTEGER,
  sent BIGINT,
  rcvd BIGINT
);

CREATE TABLE ips (
  timestamp TIMESTAMP,
  attack_name VARCHAR(255),
  s_ip INTEGER,
  s_port INTEGER,
  t_ip INTEGER,
  t_port INTEGER,
  status INTEGER,
  priority INTEGER
);

CREATE TABLE av (
  timestamp TIMESTAMP,
  virus VARCHAR(255),
  type INTEGER,
  status INTEGER,
  priority INTEGER,
  s_ip INTEGER,
  t_ip INTEGER,
  message VARCHAR(1024)
);

CREATE TABLE spam (
  timestamp TIMESTAMP,
  type INTEGER,
  status INTEGER,
  s_ip INTEGER,
  t_ip INTEGER,
  sender VARCHAR(255),
  rcpt VARCHAR(255),
  message VARCHAR(1024)
);

CREATE TABLE webfilter (
  timestamp TIMESTAMP,
  s_ip INTEGER,
  s_port INTEGER,
  t_ip INTEGER,
  hostname VARCHAR(255),
  url VARCHAR(1024),
  status INTEGER
);

CREATE TABLE event (
  timestamp TIMESTAMP,
  type VARCHAR(64),
  priority INTEGER,
  message VARCHAR(1024)
);
