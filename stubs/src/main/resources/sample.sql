-- Stand-in for the report server's sample database: an in-memory H2 database for the ad hoc module.
-- Run once when the stand-in server starts (see stubs/standin.properties); starts from scratch.
DROP ALL OBJECTS;

CREATE TABLE CUSTOMERS( CUSTOMER_ID INT PRIMARY KEY, NAME VARCHAR(60) NOT NULL, CONTACT VARCHAR(60),
    CITY VARCHAR(40), COUNTRY VARCHAR(40), CUSTOMER_SINCE DATE, CREDIT_LIMIT DECIMAL(10,2), ACTIVE BOOLEAN );
INSERT INTO CUSTOMERS VALUES
( 1, 'Alpine Outfitters', 'Anna Berger', 'Munich', 'Germany', DATE '2015-03-12', 20000.00, TRUE ),
( 2, 'Baltic Trading', 'Jonas Petersen', 'Hamburg', 'Germany', DATE '2018-07-01', 15000.00, TRUE ),
( 3, 'Spree Bikes', 'Lena Vogel', 'Berlin', 'Germany', DATE '2020-11-23', 8000.00, TRUE ),
( 4, 'Harbour Supplies', 'Oliver Grant', 'London', 'United Kingdom', DATE '2012-05-30', 25000.00, TRUE ),
( 5, 'Thames Office', 'Emily Clarke', 'London', 'United Kingdom', DATE '2019-02-14', 12000.00, TRUE ),
( 6, 'Northern Tools', 'James Wright', 'Manchester', 'United Kingdom', DATE '2016-09-08', 10000.00, FALSE ),
( 7, 'Maison Lefevre', 'Claire Dubois', 'Paris', 'France', DATE '2014-01-20', 18000.00, TRUE ),
( 8, 'Rhone Logistique', 'Luc Martin', 'Lyon', 'France', DATE '2021-06-17', 9000.00, TRUE ),
( 9, 'Lakeside Foods', 'Michael Brown', 'Chicago', 'USA', DATE '2011-10-03', 30000.00, TRUE ),
( 10, 'Empire Electronics', 'Sarah Miller', 'New York', 'USA', DATE '2017-04-25', 40000.00, TRUE ),
( 11, 'Golden Gate Goods', 'David Chen', 'San Francisco', 'USA', DATE '2022-08-09', 12000.00, TRUE ),
( 12, 'Iberia Mercado', 'Carmen Lopez', 'Madrid', 'Spain', DATE '2013-12-02', 14000.00, TRUE ),
( 13, 'Costa Brava Hoteles', 'Jordi Puig', 'Barcelona', 'Spain', DATE '2020-03-16', 11000.00, FALSE ),
( 14, 'Roma Ufficio', 'Marco Rossi', 'Rome', 'Italy', DATE '2018-10-11', 9500.00, TRUE ),
( 15, 'Nordic Design', 'Erik Lindqvist', 'Stockholm', 'Sweden', DATE '2019-05-06', 16000.00, TRUE ),
( 16, 'Maple Leaf Imports', 'Chloe Tremblay', 'Toronto', 'Canada', DATE '2023-01-09', 7500.00, TRUE );

CREATE TABLE PRODUCTS( PRODUCT_ID INT PRIMARY KEY, NAME VARCHAR(60) NOT NULL, CATEGORY VARCHAR(30),
    UNIT_PRICE DECIMAL(10,2), IN_STOCK INT, DISCONTINUED BOOLEAN );
INSERT INTO PRODUCTS VALUES
( 1, 'Ballpoint Pens (box of 50)', 'Office', 12.90, 340, FALSE ),
( 2, 'Copy Paper A4', 'Office', 5.49, 1200, FALSE ),
( 3, 'Stapler', 'Office', 8.75, 95, FALSE ),
( 4, 'Wireless Mouse', 'Electronics', 24.99, 210, FALSE ),
( 5, 'USB-C Hub', 'Electronics', 39.90, 64, FALSE ),
( 6, '27-inch Monitor', 'Electronics', 249.00, 18, FALSE ),
( 7, 'Office Chair', 'Furniture', 189.00, 25, FALSE ),
( 8, 'Standing Desk', 'Furniture', 499.00, 7, FALSE ),
( 9, 'Bookshelf', 'Furniture', 129.50, 0, TRUE ),
( 10, 'Camping Tent', 'Outdoor', 159.00, 12, FALSE ),
( 11, 'Hiking Backpack', 'Outdoor', 79.95, 40, FALSE ),
( 12, 'Thermos Bottle', 'Outdoor', 19.99, 150, FALSE );

CREATE TABLE ORDERS( ORDER_ID INT PRIMARY KEY, CUSTOMER_ID INT NOT NULL REFERENCES CUSTOMERS( CUSTOMER_ID ),
    ORDER_DATE DATE, ORDER_TIME TIME, SHIPPED_AT TIMESTAMP, SHIP_VIA VARCHAR(10), PAID BOOLEAN, FREIGHT DECIMAL(8,2) );
-- 72 orders over the year 2024, spread over all customers; the last ones are not shipped yet
INSERT INTO ORDERS
SELECT X, MOD( X * 7, 16 ) + 1, D, T,
    CASE WHEN X > 68 THEN NULL ELSE DATEADD( MINUTE, 1440 + MOD( X * 11, 72 ) * 60, CAST( D AS TIMESTAMP ) ) END,
    CASE MOD( X, 3 ) WHEN 0 THEN 'Road' WHEN 1 THEN 'Air' ELSE 'Sea' END,
    MOD( X, 6 ) <> 0, CAST( 4.5 + MOD( X * 17, 60 ) * 0.75 AS DECIMAL(8,2) )
FROM ( SELECT X, DATEADD( DAY, X * 5 + MOD( X * 3, 4 ), DATE '2024-01-01' ) D,
    DATEADD( MINUTE, MOD( X * 53, 540 ), TIME '08:00:00' ) T FROM SYSTEM_RANGE( 1, 72 ) );

CREATE TABLE ORDER_LINES( ORDER_ID INT NOT NULL REFERENCES ORDERS( ORDER_ID ), LINE_NO INT NOT NULL,
    PRODUCT_ID INT NOT NULL REFERENCES PRODUCTS( PRODUCT_ID ), QUANTITY INT, UNIT_PRICE DECIMAL(10,2),
    DISCOUNT DECIMAL(4,2), PRIMARY KEY( ORDER_ID, LINE_NO ) );
-- 1 to 4 lines per order, each of another product
INSERT INTO ORDER_LINES
SELECT O.X, L.X, P.PRODUCT_ID, 1 + MOD( O.X * L.X * 7 + L.X, 12 ), P.UNIT_PRICE,
    CASE WHEN MOD( O.X + L.X, 5 ) = 0 THEN 0.10 ELSE 0 END
FROM SYSTEM_RANGE( 1, 72 ) O JOIN SYSTEM_RANGE( 1, 4 ) L ON L.X <= 1 + MOD( O.X * 5, 4 )
JOIN PRODUCTS P ON P.PRODUCT_ID = MOD( O.X * 5 + L.X * 7, 12 ) + 1;

CREATE VIEW ORDER_TOTALS AS
SELECT O.ORDER_ID, O.ORDER_DATE, C.NAME AS CUSTOMER, C.CITY, C.COUNTRY, COUNT(*) AS LINE_COUNT,
    CAST( SUM( L.QUANTITY * L.UNIT_PRICE * ( 1 - L.DISCOUNT ) ) AS DECIMAL(12,2) ) AS TOTAL
FROM ORDERS O JOIN CUSTOMERS C ON C.CUSTOMER_ID = O.CUSTOMER_ID JOIN ORDER_LINES L ON L.ORDER_ID = O.ORDER_ID
GROUP BY O.ORDER_ID, O.ORDER_DATE, C.NAME, C.CITY, C.COUNTRY;

-- a procedure with a parameter: the orders of the customers of one country
CREATE ALIAS ORDERS_BY_COUNTRY FOR 'com.inet.http.SampleProcedures.ordersByCountry';
