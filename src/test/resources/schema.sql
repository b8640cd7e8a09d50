create table data_record (
    id int primary key,
    name varchar(32),
    organization_id int,
    user_id int
);
insert into data_record values
    (1, 'a', 1, 1), (2, 'b', 1, 2), (3, 'c', 2, 1),
    (4, 'd', 2, 2), (5, 'e', 3, 1), (6, 'f', 3, 3);
